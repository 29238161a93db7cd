/*
 * Holds the lifecycle that all calls share: the UI, a single replaceable timer, the timeout that
 * tears the call down, and the handling of events that end any call. Subclasses decide how the UI
 * is launched and what the other events do.
 */
package com.calverex.smart.call.module.unit

import com.calverex.smart.android.common.utils.L
import com.calverex.smart.call.module.api.bean.EventMessage
import com.calverex.smart.call.module.api.bean.ThingCall
import com.calverex.smart.call.module.api.bean.ThingCallError
import com.calverex.smart.call.module.api.bean.ThingCallEvent
import com.calverex.smart.call.module.api.bean.ThingTargetState
import com.calverex.smart.call.module.api.message.ICallMessageHandler
import com.calverex.smart.call.module.api.ui.ICallInterface
import com.calverex.smart.call.module.api.ui.ICallInterfaceProvider
import com.calverex.smart.call.module.api.unit.ICallUnitListener
import com.calverex.smart.call.module.api.unit.IThingCallUnit
import com.calverex.smart.call.module.api.util.Timer

/** A call and its one running timer; a hang-up or a reject from the peer ends it. */
abstract class AbsThingCallUnit(
    val call: ThingCall,
    val messageHandler: ICallMessageHandler,
    private val listener: ICallUnitListener
) : IThingCallUnit {
    override val sessionId: String
        get() = call.sessionId

    override var callInterface: ICallInterface? = null

    var timer: Timer? = null
        private set

    /** The call's time ran out. */
    val timeout: () -> Unit = {
        L.i(getTAG(), "timeout call:$call")
        destroy()
    }

    fun cancelTimer() {
        timer?.cancel()
        timer = null
    }

    /** Replaces the running timer. */
    fun startTimer(timer: Timer) {
        // The old timer is cancelled first so that only the newest timer is kept and an earlier
        // one cannot fire its notification.
        cancelTimer()
        this.timer = timer
        timer.start()
    }

    /**
     * True only after the target has answered; a call that is still ringing does not count.
     */
    fun isCalling() = call.targetState == ThingTargetState.ALREADY_ANSWERED

    /**
     * The timeout lambda calls destroy through the override, so a subclass's own cleanup, such as
     * ThingCallUnitOut's heartbeat, also runs when time runs out. The order is timer first, then
     * the UI, then the owner, which lets go of the unit last.
     */
    override fun destroy() {
        cancelTimer()
        callInterface?.callCancel(call)
        listener.callUnitHasBeenDisposed(this)
    }

    fun handleMessage(message: EventMessage) {
        when (message.event) {
            ThingCallEvent.HANGUP, ThingCallEvent.REJECT -> destroy()
            else -> handleUniqueMessage(message)
        }
    }

    abstract fun launchCallUI(interfaceProvider: ICallInterfaceProvider, success: () -> Unit, failure: (ThingCallError) -> Unit)

    abstract fun getTAG(): String

    abstract fun handleUniqueMessage(message: EventMessage)
}
