package com.calverex.smart.scene.execute.model

/** A scene being run; gwId names the gateway that runs it locally, if any. */
class ExecuteScene(val sceneId: String, val gwId: String? = null)
