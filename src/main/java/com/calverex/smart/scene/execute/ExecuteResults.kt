/*
 * Helpers for running scenes. One looks up the MQTT channel through the plugin registry; it
 * returns null when the device plugin or its channel is missing. The other records an action's
 * final status into the result list, the updated id set and the success flag that a running scene
 * shares.
 */
package com.calverex.smart.scene.execute

import com.calverex.sdk.core.PluginManager
import com.calverex.smart.android.common.utils.L
import com.calverex.smart.interior.api.IThingDevicePlugin
import com.calverex.smart.interior.mqtt.IThingMqttServer
import com.calverex.smart.scene.execute.model.ActionExecuteResult
import com.calverex.smart.scene.execute.model.ActionExecuteStatus
import com.calverex.smart.scene.execute.model.ExecuteScene
import java.util.concurrent.atomic.AtomicBoolean

/** The SDK's MQTT channel, the one that the device plugin gives. */
fun getMqttChannelInstance(): IThingMqttServer? =
    PluginManager.service(IThingDevicePlugin::class.java)?.mqttChannelInstance

/**
 * Settles an action of the running scene: its entry in the shared results takes the status, its id
 * joins the updated ones, and any outcome but success marks the scene as failed. Returns the entry.
 */
fun updateInitialActionResult(
    executeScene: ExecuteScene,
    initialActionResults: List<ActionExecuteResult>,
    actionResult: ActionExecuteResult,
    batchNo: Int,
    status: ActionExecuteStatus,
    isSceneExecuteSuc: AtomicBoolean,
    updatedActionExecuteResults: Set<String>
): ActionExecuteResult {
    // Data class copy, so the entry passed in is left as it was. Only executeStatus differs in the
    // returned copy.
    val result = actionResult.copy(executeStatus = status)
    // Matches by action id and takes the first match, so duplicate ids update only the first
    // entry.
    val index = initialActionResults.indexOfFirst { it.action.id == actionResult.action.id }
    // The list and the set are changed in place through casts, so callers must pass collections
    // that are mutable at runtime. When no entry matches, nothing is replaced, but the id is still
    // recorded and the flag can still change.
    if (index >= 0) {
        (initialActionResults as MutableList<ActionExecuteResult>)[index] = result
    }
    (updatedActionExecuteResults as MutableSet<String>).add(actionResult.action.id)
    // The flag is only ever set to false, never back to true. One failed or unknown action out of
    // ten leaves the whole scene marked as failed.
    if (status != ActionExecuteStatus.EXECUTE_ACTION_RESULT_SUCCESS) {
        isSceneExecuteSuc.set(false)
    }
    L.i("ExecuteScene.execute", "scene ${executeScene.sceneId}{batchNo: $batchNo} actionId:${actionResult.action.id} $status")
    return result
}
