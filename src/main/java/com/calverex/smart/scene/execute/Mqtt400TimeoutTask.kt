/*
 * Logs which action's wait ran out, giving its batch number and action id, and then runs the
 * parent task's timeout unchanged. Every constructor argument except action goes straight to the
 * parent, and action is kept only for the log line.
 */
package com.calverex.smart.scene.execute

import com.calverex.smart.android.common.utils.L
import com.calverex.smart.scene.execute.model.ActionExecuteResult
import com.calverex.smart.scene.execute.model.ExecuteScene
import com.calverex.smart.scene.model.action.SceneAction
import java.util.Timer
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.ProducerScope

/** Times out the wait for an action's protocol-400 result, as the 802 task does for its wait. */
class Mqtt400TimeoutTask(
    timer: Timer,
    executeScene: ExecuteScene,
    initialActionResults: List<ActionExecuteResult>,
    actionResult: ActionExecuteResult,
    private val batchNo: Int,
    isSceneExecuteSuc: AtomicBoolean,
    updatedActionExecuteResults: Set<String>,
    private val action: SceneAction,
    callbackFlow: ProducerScope<List<ActionExecuteResult>>
) : Mqtt802TimeoutTask(
    timer, executeScene, initialActionResults, actionResult, batchNo, isSceneExecuteSuc,
    updatedActionExecuteResults, callbackFlow
) {
    override fun run() {
        L.i("ExecuteScene.execute", "action{batchNo: $batchNo} actionId:${action.id} Mqtt400Flow timeout.")
        // Runs after the log, so the message appears even if the parent's run throws.
        super.run()
    }
}
