/*
 * Same shape under "percent"; PercentUtils.getPercent produces such text, so 50 in 0..100 gives
 * "50%".
 */
package com.calverex.scene.core.protocol.extra.usualimpl

/** A dp's value shown as a percentage of its range, such as {"percent": {"3": "50%"}}. */
class DeviceDpPercentExtra(dpId: String, percent: String) {
    val extra: Map<String, Any?> = mapOf("percent" to mapOf(dpId to percent))
}
