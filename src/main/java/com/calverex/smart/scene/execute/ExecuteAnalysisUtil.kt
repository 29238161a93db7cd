/*
 * Singleton that posts one action's outcome to the analytics API. It sends the scene id, the
 * action id and executor, the gateway flag and the status name, and passes no callback.
 */
package com.calverex.smart.scene.execute

import com.calverex.smart.android.base.ApiParams
import com.calverex.smart.android.network.Business
import com.calverex.smart.scene.execute.model.ActionExecuteStatus
import com.calverex.smart.scene.model.action.SceneAction

/** Reports each action's outcome to the cloud's analytics; nobody waits for the answer. */
object ExecuteAnalysisUtil {
    /**
     * The API name; it is paired with version "1.0" below.
     */
    const val API_ACTION_RESULT = "thing.m.linkage.action.result.report"

    fun analysisActionExecuteResult(sceneId: String, action: SceneAction, hasGw: Boolean, status: ActionExecuteStatus?) {
        val params = ApiParams(API_ACTION_RESULT, "1.0")
        params.putPostData("sceneId", sceneId)
        params.putPostData("actionId", action.id)
        params.putPostData("actionExecutor", action.actionExecutor)
        params.putPostData("hasGw", hasGw)
        // A null status is posted as null, because of the safe call on name.
        params.putPostData("status", status?.name)
        // No callback is passed, so the caller never sees whether the request succeeded.
        Business().asyncRequest(params)
    }
}
