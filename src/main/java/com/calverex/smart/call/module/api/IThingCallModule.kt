/*
 * Declares the call module's entry points: placing calls, registering who handles each category's
 * messages and UI, taking calls that arrive, and querying call state.
 */
package com.calverex.smart.call.module.api

import com.calverex.smart.call.module.api.bean.ThingCall
import com.calverex.smart.call.module.api.bean.ThingCallError
import com.calverex.smart.call.module.api.bean.ThingCallType
import com.calverex.smart.call.module.api.message.ICallMessageHandlerProvider
import com.calverex.smart.call.module.api.ui.ICallInterface
import com.calverex.smart.call.module.api.ui.ICallInterfaceProvider
import com.calverex.smart.home.sdk.callback.IThingResultCallback

/** Video calls between the app and the user's devices. Timeouts are in seconds. */
interface IThingCallModule {
    fun canLaunchCall(): Boolean

    fun launchCall(targetId: String, timeout: Long, type: ThingCallType, extra: Map<String, Any>, success: () -> Unit, failure: (ThingCallError) -> Unit)

    /**
     * Works like the other launchCall but takes no type, so the type is left to the
     * implementation.
     */
    fun launchCall(targetId: String, timeout: Long, extra: Map<String, Any>, success: () -> Unit, failure: (ThingCallError) -> Unit)

    /** Starts hearing call messages. */
    fun registerMessageHandler()

    /** The UI for calls whose bizType or category is the one given. */
    fun registerCallModuleProvider(category: String, interfaceProvider: ICallInterfaceProvider)

    /**
     * Works like the two-argument form, and also takes the provider that picks the
     * ICallMessageHandler for each of the category's calls.
     */
    fun registerCallModuleProvider(category: String, messageProvider: ICallMessageHandlerProvider, interfaceProvider: ICallInterfaceProvider)

    /** A call that reached the app some other way, taken if its session is still calling. */
    fun receiveCallMessage(call: ThingCall, success: () -> Unit, failure: (ThingCallError) -> Unit)

    fun unRegisterMessageHandler()

    /**
     * The answer comes through callback, which may be null.
     */
    fun fetchSupportVideoCall(devId: String, callback: IThingResultCallback<Boolean>?)

    fun isCalling(): Boolean

    /** The UI that a provider launched for the call has started. */
    fun launchUISuccess(call: ThingCall, callInterface: ICallInterface?)
}
