/*
 * Nests the dp id and the percentage text under the fixed key percent1;
 * PercentUtils.getPercentFromOne produces such text.
 */
package com.calverex.scene.core.protocol.extra.usualimpl

/** A dp's value shown as a percentage from 1, such as {"percent1": {"3": "50%"}}. */
class DeviceDpPercent1Extra(dpId: String, percent: String) {
    val extra: Map<String, Any?> = mapOf("percent1" to mapOf(dpId to percent))
}
