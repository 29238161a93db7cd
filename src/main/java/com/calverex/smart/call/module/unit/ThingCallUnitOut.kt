/*
 * Places an outgoing call. It sends CALL, and only if that succeeds does it open the UI and start
 * the ringing deadline and the heartbeat. An ANSWER stops the deadline and marks the target as
 * answered, and destroy also stops the heartbeat.
 */
package com.calverex.smart.call.module.unit

import com.calverex.smart.android.common.utils.L
import com.calverex.smart.call.module.api.bean.EventMessage
import com.calverex.smart.call.module.api.bean.ThingCall
import com.calverex.smart.call.module.api.bean.ThingCallError
import com.calverex.smart.call.module.api.bean.ThingCallEvent
import com.calverex.smart.call.module.api.bean.ThingTargetState
import com.calverex.smart.call.module.api.message.ICallMessageHandler
import com.calverex.smart.call.module.api.ui.ICallInterfaceProvider
import com.calverex.smart.call.module.api.unit.ICallUnitListener
import com.calverex.smart.call.module.api.util.CallResponseTimer
import com.calverex.smart.call.module.api.util.HeartBeatTimer
import com.calverex.smart.call.module.api.util.ThingCallModuleUtil

/** A call that the app places: it rings until the target answers, with a heartbeat while it lasts. */
class ThingCallUnitOut(
    call: ThingCall,
    callMessageHandler: ICallMessageHandler,
    listener: ICallUnitListener
) : AbsThingCallUnit(call, callMessageHandler, listener) {
    private val TAG = "ThingCallUnitOut"
    private val heartBeat = HeartBeatTimer { beat() }

    private fun beat() {
        // Sends without waiting for an answer, then starts heartBeat again, so beats repeat until
        // destroy cancels it.
        messageHandler.sendHeartBeatEvent(call, {}, {})
        heartBeat.start()
    }

    override fun getTAG() = TAG

    override fun launchCallUI(interfaceProvider: ICallInterfaceProvider, success: () -> Unit, failure: (ThingCallError) -> Unit) {
        messageHandler.sendCallEvent(call, {
            interfaceProvider.launchUI(call)
            // The delay is the deadline minus now, so a deadline 30000 ms ahead gives 30000 ms.
            // When the timer fires, timeout destroys the call.
            startTimer(CallResponseTimer(call.timeout - ThingCallModuleUtil.currentTimeMillis()) { timeout.invoke() })
            heartBeat.start()
            success()
        }, {
            L.e(TAG, "launchCallUI $it")
            // On a failed CALL the unit is torn down before failure reaches the caller, and no UI
            // is opened.
            destroy()
            failure(it)
        })
    }

    override fun handleUniqueMessage(message: EventMessage) {
        if (message.event == ThingCallEvent.ANSWER) {
            // Stops the ringing deadline, so an answered call no longer ends when the deadline
            // passes.
            cancelTimer()
            call.targetState = ThingTargetState.ALREADY_ANSWERED
            callInterface?.callUpdate(call)
        }
    }

    override fun hangupClick() {
        messageHandler.sendHangUpEvent(call, {}, {})
    }

    override fun launchUISuccess() {
        // nothing to do
    }

    override fun destroy() {
        heartBeat.cancel()
        super.destroy()
    }
}
