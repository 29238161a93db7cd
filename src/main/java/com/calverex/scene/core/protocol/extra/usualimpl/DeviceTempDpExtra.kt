/*
 * Puts both units, the dp's scale and the convertTemp map under fixed keys; the map is stored as
 * given, not copied.
 */
package com.calverex.scene.core.protocol.extra.usualimpl

/** How a temperature dp's value converts between the chosen and the device's unit. */
class DeviceTempDpExtra(tempUnit: String, originTempUnit: String, dpScale: Int, convertTemp: Map<String, Int>) {
    val extra: Map<String, Any?> =
        mapOf("tempUnit" to tempUnit, "originTempUnit" to originTempUnit, "dpScale" to dpScale, "convertTemp" to convertTemp)
}
