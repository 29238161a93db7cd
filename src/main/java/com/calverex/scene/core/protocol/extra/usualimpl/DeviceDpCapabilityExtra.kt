/*
 * The capability goes in through a string template, so a null one becomes the key "null".
 */
package com.calverex.scene.core.protocol.extra.usualimpl

/** The value shown for a dp of a capability, such as {"temp": {"3": "25℃"}}. */
class DeviceDpCapabilityExtra(capability: String?, dpId: String, show: String) {
    val extra: Map<String, Any?> = mapOf("$capability" to mapOf(dpId to show))
}
