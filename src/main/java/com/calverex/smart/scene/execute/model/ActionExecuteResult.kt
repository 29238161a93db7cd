package com.calverex.smart.scene.execute.model

import com.calverex.smart.scene.model.action.SceneAction

/** An action of a running scene and its outcome; null while it has none. */
data class ActionExecuteResult(val action: SceneAction, val executeStatus: ActionExecuteStatus? = null)
