/*
 * Holds a single constant, which marks an action aimed at a group.
 */
package com.calverex.smart.scene.model.constant

/** The kind of entity an action controls, where it is not a single device. */
enum class DeviceType {
    GROUP_DEVICE
}
