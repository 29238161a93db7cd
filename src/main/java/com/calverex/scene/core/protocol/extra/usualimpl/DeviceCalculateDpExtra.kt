/*
 * The three values go into one map under fixed keys; a null maxSeconds stays as a null entry
 * rather than being left out.
 */
package com.calverex.scene.core.protocol.extra.usualimpl

/** How the cloud calculates a condition over time, such as a dp held for a duration. */
class DeviceCalculateDpExtra(calType: String, timeWindow: Long, maxSeconds: Long?) {
    val extra: Map<String, Any?> = mapOf("calType" to calType, "timeWindow" to timeWindow, "maxSeconds" to maxSeconds)
}
