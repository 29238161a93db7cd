package com.calverex.smart.scene.model.action

/** An action of a scene: what runs it (actionExecutor), on which entity, with which properties. */
class SceneAction(
    val id: String,
    val entityId: String,
    val actionExecutor: String,
    val executorProperty: Map<String, Any>,
    val entityName: String? = null,
    val actionDisplayNew: String? = null
)
