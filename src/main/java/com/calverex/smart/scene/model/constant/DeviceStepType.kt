/*
 * Each direction carries its string key, up or down, in type.
 */
package com.calverex.smart.scene.model.constant

/** Which way a step action moves a numeric dp. */
enum class DeviceStepType(val type: String) {
    DEVICE_STEP_TYPE_UP("up"), DEVICE_STEP_TYPE_DOWN("down")
}
