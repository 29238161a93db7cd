/*
 * Exercises the IThingCallModule obtained from PluginManager against a CloudServer with canned
 * answers for the call trigger and the call-ability query. Before each test the network points at
 * that server and a user with uid u1 is logged in. opened() gives the screen the module launched,
 * sent() the messages the server recorded for a session, and await() a polled condition.
 */
package com.calverex.smart.call.module

import android.view.View
import com.calverex.sdk.core.PluginManager
import com.calverex.smart.android.network.ThingSmartNetWork
import com.calverex.smart.android.user.bean.User
import com.calverex.smart.call.module.api.IThingCallModule
import com.calverex.smart.call.module.api.bean.ThingCall
import com.calverex.smart.call.module.api.bean.ThingCallError
import com.calverex.smart.home.sdk.ThingHomeSdk
import com.calverex.smart.home.sdk.callback.IThingResultCallback
import com.norrilor.smart_homes.CameraPanelActivityTest.await
import com.norrilor.smart_homes.CameraVideoCallActivity
import com.norrilor.smart_homes.CameraVideoCallActivityTest.opened
import com.norrilor.smart_homes.CameraVideoCallActivityTest.sent
import com.norrilor.smart_homes.R
import cloud.CloudServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThingCallModuleServiceImplTest {
    companion object {
        private lateinit var cloud: CloudServer

        @BeforeClass
        @JvmStatic
        fun startCloud() {
            cloud = CloudServer.start("""{"m.screen.rtc.trigger": {"result": true}, "m.screen.rtc.ability": {"result": {"enable": true}}}""")
        }

        @AfterClass
        @JvmStatic
        fun stopCloud() = cloud.close()
    }

    /**
     * A getter, so each use looks the service up again.
     */
    private val module get() = PluginManager.service(IThingCallModule::class.java)

    @Before
    fun login() {
        ThingSmartNetWork.setBaseUrl(cloud.url())
        ThingHomeSdk.getUserInstance().loginSuccess(User().apply { uid = "u1" })
    }

    /**
     * The success callback is empty. Only errors are collected, and the category travels in the
     * map.
     */
    private fun place(timeout: Long, category: String, errors: MutableList<ThingCallError>) =
        module.launchCall("screen1", timeout, mapOf("category" to category), {}, { errors += it })

    @Test
    fun aPlacedCallBeatsUntilHungUpAndEndsAtItsTimeout() {
        val errors = mutableListOf<ThingCallError>()
        place(20, "doorbell", errors)
        // A doorbell category is refused with GENERAL.
        assertEquals(listOf(ThingCallError.GENERAL), errors)

        place(20, "screen", errors)
        val screen = opened()
        // The session id comes from the ThingCall the screen received and is used to look up this
        // call's messages on the server.
        val session = (screen.intent.getSerializableExtra(CameraVideoCallActivity.EXTRA_CALL) as ThingCall).sessionId
        // The trigger request carries the called id as targetId.
        assertEquals("screen1", cloud.calls("m.screen.rtc.trigger").last().getJSONObject("postData").getString("targetId"))
        val end = System.currentTimeMillis() + 20_000
        // Waits up to twenty seconds for the first heartbeat, so a hang-up right after it gives
        // CALL, HEARTBEAT, HANGUP.
        while ("HEARTBEAT" !in sent(cloud, session) && System.currentTimeMillis() < end) {
            Thread.sleep(100)
        }
        screen.findViewById<View>(R.id.call_hangup)!!.performClick()
        // Hanging up both sends HANGUP and clears isCalling.
        await { sent(cloud, session) == listOf("CALL", "HEARTBEAT", "HANGUP") && !module.isCalling() }

        // With a timeout of 1, the ringing screen finishes by itself. No error is added, so the
        // list still holds only the doorbell error.
        place(1, "screen", errors)
        val ringing = opened()
        await { ringing.isFinishing }
        assertFalse(module.isCalling())
        assertEquals(listOf(ThingCallError.GENERAL), errors)
    }

    @Test
    fun twoWayCallAbilityComesFromTheCloud() {
        val answers = mutableListOf<Any?>()
        val callback = object : IThingResultCallback<Boolean> {
            override fun onSuccess(result: Boolean?) {
                answers += result
            }

            override fun onError(errorCode: String?, errorMessage: String?) {
                answers += errorCode
            }
        }
        module.fetchSupportVideoCall("screen1", callback)
        await { answers.size == 1 }
        // put replaces the canned answer, so the second fetch sees enable false.
        cloud.put("m.screen.rtc.ability", """{"result": {"enable": false}}""")
        module.fetchSupportVideoCall("screen1", callback)
        await { answers.size == 2 }
        assertEquals(listOf(true, false), answers)
        // The ability query sends the id as devId, unlike the trigger's targetId.
        assertEquals("screen1", cloud.calls("m.screen.rtc.ability")[0].getJSONObject("postData").getString("devId"))
    }
}
