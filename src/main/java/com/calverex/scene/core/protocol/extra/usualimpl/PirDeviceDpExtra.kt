/*
 * The delay is kept as text under "delayTime", not as a number.
 */
package com.calverex.scene.core.protocol.extra.usualimpl

/** How long a motion sensor's state must last. */
class PirDeviceDpExtra(delayTime: String) {
    val extra: Map<String, Any?> = mapOf("delayTime" to delayTime)
}
