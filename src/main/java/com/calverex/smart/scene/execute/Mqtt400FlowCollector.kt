/*
 * Watches for the outcome of one scene action in protocol-400 MQTT messages and turns it into
 * updates of a callback flow of action results. collectMqtt400 runs inside a ProducerScope. For
 * "energyDpIssue" actions it first checks the device: if the device is gone or offline it records
 * that status, sends one snapshot, reports it and closes the channel at once. Otherwise it starts
 * a repeating timeout timer, registers a retain-channel listener that routes messages to
 * onMqtt400Message, and suspends in awaitClose until something closes the channel. A matching
 * message cancels the timer, records success or failure, emits a snapshot of initialActionResults
 * and closes the channel, which ends awaitClose and unregisters the listener.
 */
package com.calverex.smart.scene.execute

import com.calverex.smart.android.common.utils.L
import com.calverex.smart.android.mqtt.IThingMqttRetainChannelListener
import com.calverex.smart.android.mqtt.MqttMessageBean
import com.calverex.smart.scene.execute.model.ActionExecuteResult
import com.calverex.smart.scene.execute.model.ActionExecuteStatus
import com.calverex.smart.scene.execute.model.ExecuteScene
import com.calverex.smart.scene.lib.util.DeviceUtil
import com.calverex.smart.scene.model.action.SceneAction
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

/**
 * @Description 协议 400 消息处理
 */
class Mqtt400FlowCollector(
    private val actionResult: ActionExecuteResult,
    private val executeScene: ExecuteScene,
    private val initialActionResults: List<ActionExecuteResult>,
    private val batchNo: Int,
    private val isSceneExecuteSuc: AtomicBoolean,
    private val updatedActionExecuteResults: Set<String>
) {

    /**
     * Must run inside a producer such as callbackFlow, because it uses the scope's trySend and
     * channel and ends in awaitClose. On the device-removed and device-offline paths it returns
     * right after closing the channel. On every other path it returns only once the channel has
     * been closed.
     */
    suspend fun ProducerScope<List<ActionExecuteResult>>.collectMqtt400() {
        val action = actionResult.action
        // The device pre-check runs only for "energyDpIssue" executors; every other executor goes
        // straight to the timer and listener set-up below.
        if (action.actionExecutor == "energyDpIssue") {
            val device = DeviceUtil.getDevice(actionResult.action.entityId)
            // A null lookup for the action's entityId is treated as a removed device: the status
            // becomes EXECUTE_ACTION_RESULT_REMOVE and no timer or listener is ever created.
            if (device == null) {
                // 设备被移除
                val failResult = updateInitialActionResult(
                    executeScene,
                    initialActionResults,
                    actionResult,
                    batchNo,
                    ActionExecuteStatus.EXECUTE_ACTION_RESULT_REMOVE,
                    isSceneExecuteSuc,
                    updatedActionExecuteResults
                )

                // A failed send is only logged. The analysis report and the channel close below
                // still run, so the flow ends either way.
                val result = trySend(initialActionResults.toList())
                if (result.isFailure) {
                    val t = result.exceptionOrNull()
                    /**
                     * The failure can be a direct result of `close` or `cancel` on the channel by downstream.
                     * It is possible to just rethrow this exception or just ignore if there is a small timing window
                     */
                    L.e(
                        "ExecuteScene.execute",
                        "${action.actionExecutor}Action{batchNo: $batchNo} actionId:${action.id} " +
                                "Downstream has been cancelled or failed on timeout data, t: ${t?.message}"
                    )
                }

                // 数据上报
                ExecuteAnalysisUtil.analysisActionExecuteResult(
                    executeScene.sceneId,
                    failResult.action,
                    !executeScene.gwId.isNullOrEmpty(),
                    failResult.executeStatus
                )

                // Closing here, before returning, is what completes the flow on this path, since
                // awaitClose is never reached.
                channel.close()
                return
            } else {
                // Only an explicit false counts as offline; any other value falls through to the
                // timer and MQTT wait below.
                if (device.isOnline == false) {
                    // 设备离线
                    val failResult = updateInitialActionResult(
                        executeScene,
                        initialActionResults,
                        actionResult,
                        batchNo,
                        ActionExecuteStatus.EXECUTE_ACTION_RESULT_OFFLINE,
                        isSceneExecuteSuc,
                        updatedActionExecuteResults
                    )

                    val result = trySend(initialActionResults.toList())
                    if (result.isFailure) {
                        val t = result.exceptionOrNull()
                        /**
                         * The failure can be a direct result of `close` or `cancel` on the channel by downstream.
                         * It is possible to just rethrow this exception or just ignore if there is a small timing window
                         */
                        L.e(
                            "ExecuteScene.execute",
                            "${action.actionExecutor}Action{batchNo: $batchNo} actionId:${action.id} " +
                                    "Downstream has been cancelled or failed on timeout data, t: ${t?.message}"
                        )
                    }
                    // 数据上报
                    ExecuteAnalysisUtil.analysisActionExecuteResult(
                        executeScene.sceneId,
                        failResult.action,
                        !executeScene.gwId.isNullOrEmpty(),
                        failResult.executeStatus
                    )

                    // Same early close as the removed-device path, with the offline status already
                    // recorded.
                    channel.close()
                    return
                }
            }
        }

        // One Timer per call, shared by the timeout task, the message handler and the awaitClose
        // block. A cancelled java.util.Timer cannot be scheduled again.
        val timer = Timer()
        // The timeout task gets both this timer and this producer scope, so it works on the same
        // channel that the listener writes to.
        val timeOutTimerTask: TimerTask = Mqtt400TimeoutTask(
            timer,
            executeScene,
            initialActionResults,
            actionResult,
            batchNo,
            isSceneExecuteSuc,
            updatedActionExecuteResults,
            action,
            this
        )
        // Scheduled with both a delay and a period, so the task first runs after the delay and
        // then repeats at that interval until the timer is cancelled. For "energyDpIssue" that is
        // 10000 ms, then every 10000 ms; for any other executor it is 20000 ms, then every 20000
        // ms.
        timer.schedule(
            timeOutTimerTask,
            if (action.actionExecutor == "energyDpIssue") {
                10000L
            } else 20000L,
            if (action.actionExecutor == "energyDpIssue") {
                10000L
            } else 20000L
        )

        // The listener receives every retain-channel message; filtering by protocol, message type
        // and action id happens in onMqtt400Message.
        val mqttRetainListener = IThingMqttRetainChannelListener { mqttMessageBean ->
            onMqtt400Message(
                batchNo,
                action,
                timer,
                executeScene,
                initialActionResults,
                actionResult,
                isSceneExecuteSuc,
                updatedActionExecuteResults,
                this,
                mqttMessageBean
            )
        }

        // If getMqttChannelInstance() returns null, no listener is registered, so no message
        // result can arrive and the wait depends on the channel being closed some other way.
        getMqttChannelInstance()
            ?.registerMqttRetainChannelListener(mqttRetainListener)

        L.i(
            "ExecuteScene.execute",
            "ai_energyAction{batchNo: $batchNo} " +
                    "actionId:${action.id} start monitorMqtt400 for: ${action.actionDisplayNew}-${action.entityName}"
        )

        // This suspends until the channel is closed, whether by the handler, a timeout or the
        // downstream. It then stops the timer and unregisters the listener so later messages stop
        // reaching a closed flow.
        awaitClose {
            // Cancelling the timer stops any further scheduled timeout runs once a result has been
            // sent or the downstream has gone away.
            timer.cancel()
            L.i(
                "ExecuteScene.execute", "ai_energyAction{batchNo: $batchNo} actionId:${action.id} monitorMqtt400 awaitClose"
            )
            // The same listener instance that was registered above must be passed here so that the
            // removal matches the registration.
            mqttRetainListener.let {
                getMqttChannelInstance()?.removeMqttRetainChannelListener(it)
            }
        }
    }

    /**
     * Handles one retain-channel message for the monitored action. Messages that are null, not
     * protocol 400, of another messageType or for another actionId are ignored and leave the timer
     * running. A match cancels the timer, maps success to EXECUTE_ACTION_RESULT_SUCCESS and
     * anything else to EXECUTE_ACTION_RESULT_FAILED, sends a copy of initialActionResults, reports
     * the status and closes the channel. The two matching branches differ only in their log text.
     */
    @Suppress("UNCHECKED_CAST")
    private fun onMqtt400Message(
        batchNo: Int,
        monitorAction: SceneAction,
        timer: Timer,
        executeScene: ExecuteScene,
        initialActionResults: List<ActionExecuteResult>,
        actionResult: ActionExecuteResult,
        isSceneExecuteSuc: AtomicBoolean,
        updatedActionExecuteResults: Set<String>,
        callbackFlow: ProducerScope<List<ActionExecuteResult>>,
        mqttMessageBean: MqttMessageBean?
    ) {
        if (mqttMessageBean != null && mqttMessageBean.protocol == 400) {
            L.d(
                "ExecuteScene.execute",
                "id: ${mqttMessageBean?.dataId}, fromCloud: ${mqttMessageBean?.isFromCloud}, data: ${mqttMessageBean?.data}"
            )
            L.i(
                "ExecuteScene.execute",
                "ai_energeAction{batchNo: $batchNo} actionId:${monitorAction.id} receive protocol: 400"
            )
            // The message type sits at data.messageType. A missing or non-string value falls back
            // to an empty string and so matches neither branch below.
            val messageType = mqttMessageBean.data?.getJSONObject("data")?.get("messageType") as? String ?: ""

            // The payload is one level deeper, at data.data. resultData.actionId names the action,
            // and success, errorCode and message describe its outcome. A missing level at any
            // point leaves these values null.
            val any400 = mqttMessageBean.data?.getJSONObject("data")?.getJSONObject("data")
            val resultData400 = any400?.getJSONObject("resultData")
            val actionId400 = resultData400?.getString("actionId")
            // Comparing with true makes a missing payload or a missing success flag count as a
            // failure.
            val isSuccess = any400?.getBoolean("success") == true
            val errorCode400 = any400?.getString("errorCode")
            val errorMessage400 = any400?.getString("message")

            L.i(
                "ExecuteScene.execute",
                "ai_energeAction{batchNo: $batchNo} actionId:${monitorAction.id} monitorMqtt400 receive actionId: $actionId400 isSuccess: $isSuccess."
            )
            // Both the message type and the action id must match; a result for another action in
            // the same scene leaves this collector waiting.
            if (messageType == "linkage_action_of_aiaction_result" && actionId400 == monitorAction.id) {
                // Cancelled before the status update so that no later scheduled timeout run starts
                // after this result has arrived.
                timer.cancel()
                val failResult = updateInitialActionResult(
                    executeScene,
                    initialActionResults,
                    actionResult,
                    batchNo,
                    if (isSuccess) {
                        ActionExecuteStatus.EXECUTE_ACTION_RESULT_SUCCESS
                    } else {
                        ActionExecuteStatus.EXECUTE_ACTION_RESULT_FAILED
                    },
                    isSceneExecuteSuc,
                    updatedActionExecuteResults
                )
                L.i(
                    "ExecuteScene.execute",
                    "aiAction{batchNo: $batchNo} actionId: $actionId400 Mqtt400Flow send new data."
                )
                // The list sent is a new copy taken after the update, so the downstream sees this
                // action's new status together with the others.
                val result = callbackFlow.trySend(initialActionResults.toList())
                if (result.isFailure) {
                    val t = result.exceptionOrNull()
                    /**
                     * The failure can be a direct result of `close` or `cancel` on the channel by downstream.
                     * It is possible to just rethrow this exception or just ignore if there is a small timing window
                     */
                    L.e(
                        "ExecuteScene.execute",
                        "aiAction{batchNo: $batchNo} actionId:${monitorAction.id} " +
                                "Downstream has been cancelled or failed, t: ${t?.message}"
                    )
                }
                // 数据上报
                ExecuteAnalysisUtil.analysisActionExecuteResult(
                    executeScene.sceneId,
                    failResult.action,
                    !executeScene.gwId.isNullOrEmpty(),
                    failResult.executeStatus
                )
                // Closing the channel resumes awaitClose in collectMqtt400, which cancels the
                // timer again and unregisters the listener.
                callbackFlow.channel.close()
            } else if (messageType == "linkage_action_result" && actionId400 == monitorAction.id) {
                // Same handling as the branch above, here for the "linkage_action_result" message
                // type.
                timer.cancel()
                val failResult = updateInitialActionResult(
                    executeScene,
                    initialActionResults,
                    actionResult,
                    batchNo,
                    if (isSuccess) {
                        ActionExecuteStatus.EXECUTE_ACTION_RESULT_SUCCESS
                    } else {
                        ActionExecuteStatus.EXECUTE_ACTION_RESULT_FAILED
                    },
                    isSceneExecuteSuc,
                    updatedActionExecuteResults
                )
                L.i(
                    "ExecuteScene.execute",
                    "energy action{batchNo: $batchNo} actionId: $actionId400 Mqtt400Flow send new data."
                )
                val result = callbackFlow.trySend(initialActionResults.toList())
                if (result.isFailure) {
                    val t = result.exceptionOrNull()
                    /**
                     * The failure can be a direct result of `close` or `cancel` on the channel by downstream.
                     * It is possible to just rethrow this exception or just ignore if there is a small timing window
                     */
                    L.e(
                        "ExecuteScene.execute",
                        "energy action{batchNo: $batchNo} actionId:${monitorAction.id} " +
                                "Downstream has been cancelled or failed, t: ${t?.message}"
                    )
                }
                // 数据上报
                ExecuteAnalysisUtil.analysisActionExecuteResult(
                    executeScene.sceneId,
                    failResult.action,
                    !executeScene.gwId.isNullOrEmpty(),
                    failResult.executeStatus
                )
                // Ends the flow the same way, through awaitClose.
                callbackFlow.channel.close()
            }
        }
    }
}
