/*
 * Describes one call and derives its business type and category from extra.
 */
package com.calverex.smart.call.module.api.bean

import java.io.Serializable

/**
 * A call between the app and the device targetId. timeout is the call's deadline, in
 * milliseconds since the epoch.
 */
data class ThingCall(
    val appDeviceId: String,
    val type: ThingCallType,
    val from: String,
    val targetId: String,
    val sessionId: String,
    val timeout: Long,
    val extra: Map<String, Any>,
    val isCaller: Boolean
) : Serializable {
    /**
     * Declared outside the constructor, so the data class's equals, hashCode and copy ignore it,
     * and a copy starts at null again.
     */
    var targetState: ThingTargetState? = null

    val bizType: String?
        get() = extra["bizType"] as? String

    val category: String?
        get() = extra["category"] as? String
}
