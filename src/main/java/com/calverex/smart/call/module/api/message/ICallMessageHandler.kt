/*
 * Declares one send method per outgoing call event. In CenterControlMessageHandler each method
 * sends through the cloud, calls success once the send goes through, and otherwise calls failure
 * with GENERAL.
 */
package com.calverex.smart.call.module.api.message

import com.calverex.smart.call.module.api.bean.ThingCall
import com.calverex.smart.call.module.api.bean.ThingCallError

/** Sends a call's events to its peer. */
interface ICallMessageHandler {
    fun sendCallEvent(call: ThingCall, success: () -> Unit, failure: (ThingCallError) -> Unit)

    fun sendAnswerEvent(call: ThingCall, success: () -> Unit, failure: (ThingCallError) -> Unit)

    fun sendRejectEvent(call: ThingCall, success: () -> Unit, failure: (ThingCallError) -> Unit)

    fun sendHangUpEvent(call: ThingCall, success: () -> Unit, failure: (ThingCallError) -> Unit)

    fun sendHeartBeatEvent(call: ThingCall, success: () -> Unit, failure: (ThingCallError) -> Unit)
}
