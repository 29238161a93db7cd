package com.calverex.smart.scene.model.device

/** What is chosen for a light: each light dp takes the value of its kind. */
class LightDeviceChooseBean(
    val brightness: Int? = null,
    val temp: Int? = null,
    val colorOldRgb: String? = null,
    val colorNewStr: String? = null,
    val beaconColor: String? = null,
    val matterColor: String? = null
)
