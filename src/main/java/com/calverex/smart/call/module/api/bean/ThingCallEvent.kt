/*
 * Names the call events; value is the enum's own name, and it is matched against the "event" field
 * of incoming messages.
 */
package com.calverex.smart.call.module.api.bean

enum class ThingCallEvent {
    CALL, ANSWER, REJECT, HANGUP, HEARTBEAT,

    /** Some app of the user answered: appDeviceId says which. */
    ALREADY_ANSWERED;

    val value: String
        get() = name
}
