/*
 * Exercises the scene executor's per-action result handling. Mqtt400FlowCollector listens on the
 * home's MQTT topic for protocol 400 linkage_action_result messages and settles its action.
 * Mqtt802TimeoutTask marks an action as timed out, reports it to the cloud and cancels the wait.
 * Both run inside a callbackFlow and share the results list, the sceneSuccess flag and the updated
 * set with the test, which collects every emitted list of statuses.
 */
package com.calverex.smart.scene.execute

import cloud.CloudServer
import cloud.MqttBroker
import com.calverex.sdk.home.HomeCacheModel
import com.calverex.smart.android.network.ThingSmartNetWork
import com.calverex.smart.home.sdk.ThingHomeSdk
import com.calverex.smart.scene.execute.model.ActionExecuteResult
import com.calverex.smart.scene.execute.model.ActionExecuteStatus
import com.calverex.smart.scene.execute.model.ExecuteScene
import com.calverex.smart.scene.lib.util.DeviceUtil
import com.calverex.smart.scene.model.action.SceneAction
import com.calverex.smart.sdk.bean.DeviceBean
import java.util.Timer
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Mqtt400FlowCollectorTest {
    private val homeTopic = HomeCacheModel.MQTT_TOPIC_PREFIX + 1
    /**
     * Starts true; a failed or timed-out action clears it.
     */
    private val sceneSuccess = AtomicBoolean(true)
    private val updated = mutableSetOf<String>()
    private val results = mutableListOf<ActionExecuteResult>()

    /**
     * Every action made here appends its result to results, so results[i] belongs to the i-th
     * action created in the test.
     */
    private fun action(id: String, executor: String = "dpIssue", entityId: String = "d1") =
        SceneAction(id, entityId, executor, mapOf("1" to true)).also { results.add(ActionExecuteResult(it)) }

    private fun result(actionId: String, success: Boolean) = """{"protocol":400,"t":1,"data":{"messageType":
        "linkage_action_result","data":{"success":$success,"resultData":{"actionId":"$actionId"}}}}"""

    /** What the flow sends until it ends, and "cancelled <message>" when it is cancelled; onStart runs once it listens. */
    private fun collect(flow: Flow<List<ActionExecuteResult>>, onStart: () -> Unit = {}): List<Any?> = runBlocking {
        // runBlocking waits for the launched collector, so collect returns only once the flow has
        // completed or been cancelled; the 200 ms delay lets the flow subscribe before onStart
        // publishes.
        val got = mutableListOf<Any?>()
        launch {
            try {
                flow.collect { got.add(it.map { result -> result.executeStatus }) }
            } catch (e: CancellationException) {
                // A cancellation is recorded with its message, so tests can tell a timeout cancel
                // apart from a normal end.
                got.add("cancelled ${e.message}")
            }
        }
        delay(200)
        onStart()
        got
    }

    private fun collect400(action: SceneAction, onStart: () -> Unit = {}): List<Any?> {
        val collector = Mqtt400FlowCollector(results.last { it.action == action }, ExecuteScene("s1"), results, 3, sceneSuccess, updated)
        return collect(callbackFlow { with(collector) { collectMqtt400() } }, onStart)
    }

    @Test
    fun theActionsOwnResultSettlesItAsSuccessOrFailure() {
        getMqttChannelInstance()!!.subscribe(homeTopic, null) // as loading the home does
        val on = action("a1")
        val off = action("a2")
        // a2's result arrives first and is ignored by a1's collector: the single emission has a1
        // as SUCCESS and a2 still null, and then the flow ends.
        val got = collect400(on) {
            DeviceUtil.executeDeviceDp(on)
            MqttBroker.getInstance().publish(homeTopic, result("a2", true))
            MqttBroker.getInstance().publish(homeTopic, result("a1", true))
        }
        assertEquals(listOf(listOf(ActionExecuteStatus.EXECUTE_ACTION_RESULT_SUCCESS, null)), got)
        assertTrue(sceneSuccess.get())

        // A false success flag settles a2 as FAILED and clears sceneSuccess; updated ends up
        // holding both action ids.
        val failed = collect400(off) { MqttBroker.getInstance().publish(homeTopic, result("a2", false)) }
        assertEquals(listOf(listOf(ActionExecuteStatus.EXECUTE_ACTION_RESULT_SUCCESS, ActionExecuteStatus.EXECUTE_ACTION_RESULT_FAILED)), failed)
        assertFalse(sceneSuccess.get())
        assertEquals(setOf("a1", "a2"), updated)
    }

    @Test
    fun anEnergyActionTimesOutOnAnOnlineDeviceAndFailsAtOnceOnARemovedOne() {
        ThingHomeSdk.getDataInstance().putDeviceBean(DeviceBean().apply { devId = "e1"; isOnline = true })
        // The entity gone is not in the device cache, so the action is settled as REMOVE at once.
        val removed = collect400(action("a3", "energyDpIssue", "gone"))
        assertEquals(listOf(listOf(ActionExecuteStatus.EXECUTE_ACTION_RESULT_REMOVE)), removed)

        val started = System.currentTimeMillis()
        // e1 is online, so a4 waits for a result; after at least 10 seconds it is marked TIME_OUT
        // and the flow is cancelled with TIMEOUT.
        val timedOut = collect400(action("a4", "energyDpIssue", "e1"))
        assertTrue(System.currentTimeMillis() - started >= 10_000)
        assertEquals(listOf(listOf(ActionExecuteStatus.EXECUTE_ACTION_RESULT_REMOVE, ActionExecuteStatus.EXECUTE_ACTION_RESULT_TIME_OUT),
            "cancelled TIMEOUT"), timedOut)
    }

    @Test
    fun the802TimeoutMarksTheActionReportsItAndCancelsTheWait() {
        val cloud = CloudServer.start("{}")
        ThingSmartNetWork.setBaseUrl(cloud.url())
        val action = action("a5")
        val got = collect(callbackFlow {
            val timer = Timer()
            // The task runs on its own Timer after 50 ms and is handed this producer scope, which
            // it cancels; awaitClose keeps the flow open until then.
            timer.schedule(Mqtt802TimeoutTask(timer, ExecuteScene("s1", "gw1"), results, results[0], 4, sceneSuccess, updated, this), 50)
            awaitClose { }
        })
        assertEquals(listOf(listOf(ActionExecuteStatus.EXECUTE_ACTION_RESULT_TIME_OUT), "cancelled TIMEOUT"), got)
        assertFalse(sceneSuccess.get())
        assertEquals(setOf(action.id), updated)
        // The report to the cloud arrives asynchronously, so this polls up to 500 times at 10 ms;
        // hasGw is true because the scene names gw1.
        for (i in 0 until 500) {
            if (cloud.calls(ExecuteAnalysisUtil.API_ACTION_RESULT).isNotEmpty()) break
            Thread.sleep(10)
        }
        assertEquals(mapOf("sceneId" to "s1", "actionId" to "a5", "actionExecutor" to "dpIssue", "hasGw" to true, "status" to "EXECUTE_ACTION_RESULT_TIME_OUT"),
            cloud.calls(ExecuteAnalysisUtil.API_ACTION_RESULT).single().getJSONObject("postData"))
        cloud.close()
    }
}
