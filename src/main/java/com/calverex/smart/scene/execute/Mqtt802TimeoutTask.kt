/*
 * Timer task that, when it fires, records a timed-out result for one action and ends the producer
 * it was given. It first cancels its own Timer so it runs at most once, then marks the action
 * EXECUTE_ACTION_RESULT_TIME_OUT through updateInitialActionResult. It then sends a copy of
 * initialActionResults, reports the status, and finally cancels the producer scope instead of
 * closing its channel.
 */
package com.calverex.smart.scene.execute

import com.calverex.smart.android.common.utils.L
import com.calverex.smart.scene.execute.model.ActionExecuteResult
import com.calverex.smart.scene.execute.model.ActionExecuteStatus
import com.calverex.smart.scene.execute.model.ExecuteScene
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.ProducerScope

/**
 * Open, so subclasses can override run. It passes the shared result list, success flag and
 * updated-id set on to updateInitialActionResult.
 */
open class Mqtt802TimeoutTask(
    private val timer: Timer,
    private val executeScene: ExecuteScene,
    private val initialActionResults: List<ActionExecuteResult>,
    private val actionResult: ActionExecuteResult,
    private val batchNo: Int,
    private val isSceneExecuteSuc: AtomicBoolean,
    private val updatedActionExecuteResults: Set<String>,
    private val callbackFlow: ProducerScope<List<ActionExecuteResult>>
) : TimerTask() {

    override fun run() {
        // Cancelling a Timer from inside its own task is allowed: the current run finishes, but no
        // repeat and no other task on this timer starts.
        timer.cancel()
        val failResult = updateInitialActionResult(
            executeScene,
            initialActionResults,
            actionResult,
            batchNo,
            ActionExecuteStatus.EXECUTE_ACTION_RESULT_TIME_OUT,
            isSceneExecuteSuc,
            updatedActionExecuteResults
        )
        L.i(
            "ExecuteScene.execute",
            "smartGuardian{batchNo: $batchNo} Mqtt802Flow send timeout data."
        )
        // A failed send is only logged, and the report and cancellation below still run.
        val result = callbackFlow.trySend(initialActionResults.toList())
        if (result.isFailure) {
            val t = result.exceptionOrNull()
            /**
             * The failure can be a direct result of `close` or `cancel` on the channel by downstream.
             * It is possible to just rethrow this exception or just ignore if there is a small timing window
             */
            L.e(
                "ExecuteScene.execute",
                "smartGuardian{batchNo: $batchNo} " +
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
        // Cancels the producer coroutine with a "TIMEOUT" CancellationException after the timeout
        // snapshot has been offered, rather than closing the channel normally.
        callbackFlow.cancel(CancellationException("TIMEOUT", null))
    }

}
