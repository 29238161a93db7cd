/*
 * Component service that exposes the call module by delegating its work. Call launching, provider
 * registration and the UI-launched signal go to ThingCallManager. The message listener and
 * incoming call messages go to CenterControlMessageHandler. Video-call support checks go to
 * VideoCallBusiness. Timeouts arrive in seconds and are converted to milliseconds before reaching
 * ThingCallManager. Both the busy and the idle answer derive from whether ThingCallManager has a
 * current call unit.
 */
package com.calverex.smart.call.module

import android.app.Application
import androidx.annotation.Keep
import com.calverex.sdk.core.AbstractComponentService
import com.calverex.smart.call.module.api.IThingCallModule
import com.calverex.smart.call.module.api.bean.ThingCall
import com.calverex.smart.call.module.api.bean.ThingCallError
import com.calverex.smart.call.module.api.bean.ThingCallType
import com.calverex.smart.call.module.api.message.ICallMessageHandlerProvider
import com.calverex.smart.call.module.api.ui.ICallInterface
import com.calverex.smart.call.module.api.ui.ICallInterfaceProvider
import com.calverex.smart.android.common.utils.L
import com.calverex.smart.call.module.bean.ProviderContext
import com.calverex.smart.call.module.business.VideoCallBusiness
import com.calverex.smart.call.module.message.CenterControlMessageHandler
import com.calverex.smart.components.annotation.ThingComponentsService
import com.calverex.smart.home.sdk.callback.IThingResultCallback

@ThingComponentsService(IThingCallModule::class)
@Keep
class ThingCallModuleServiceImpl : AbstractComponentService(), IThingCallModule {

    private val TAG = "ThingCallModuleServiceImpl"

    override fun canLaunchCall(): Boolean {
        L.d(TAG, "canLaunchCall")
        // This is true only when no unit is current. A unit still waiting for launchUISuccess does
        // not count, so this can return true while a call UI is starting.
        return ThingCallManager.curCallUnit == null
    }

    override fun launchCall(targetId: String, timeout: Long, type: ThingCallType, extra: Map<String, Any>, success: () -> Unit, failure: (ThingCallError) -> Unit) {
        // Seconds become milliseconds, so a timeout of 30 becomes 30,000 ms before being turned
        // into a deadline.
        ThingCallManager.launchCall(targetId, type, timeout * 1000, extra, success, failure)
    }


    /**
     * This overload always uses ThingCallType.oneToOne.
     */
    override fun launchCall(targetId: String, timeout: Long, extra: Map<String, Any>, success: () -> Unit, failure: (ThingCallError) -> Unit) {
        L.d(TAG, "launchCall targetId:$targetId timeout:$timeout extra:$extra")
        ThingCallManager.launchCall(targetId, ThingCallType.oneToOne, timeout * 1000, extra, success, failure)
    }

    override fun registerMessageHandler() {
        CenterControlMessageHandler.registerMQListener()
    }

    override fun registerCallModuleProvider(category: String, interfaceProvider: ICallInterfaceProvider) {
        // Only the interface provider is supplied, so the message handler provider comes from
        // ProviderContext's default parameter.
        ThingCallManager.registerCallModuleProvider(category, ProviderContext(interfaceProvider = interfaceProvider))
    }

    override fun registerCallModuleProvider(
        category: String,
        messageProvider: ICallMessageHandlerProvider,
        interfaceProvider: ICallInterfaceProvider
    ) {
        ThingCallManager.registerCallModuleProvider(category, ProviderContext(messageProvider, interfaceProvider))
    }

    /**
     * Incoming call messages are handed to CenterControlMessageHandler.setup, not directly to
     * ThingCallManager.receiveCall.
     */
    override fun receiveCallMessage(call: ThingCall, success: () -> Unit, failure: (ThingCallError) -> Unit) {
        CenterControlMessageHandler.setup(call, success, failure)
    }

    override fun unRegisterMessageHandler() {
        CenterControlMessageHandler.unRegisterMQListener();
    }

    override fun fetchSupportVideoCall(devId: String, callback: IThingResultCallback<Boolean>?) {
        // A new VideoCallBusiness is created for each query, and the callback may be null.
        VideoCallBusiness().getTwoWayCallAbility(devId, callback)
    }

    override fun isCalling(): Boolean {
        L.d(TAG, "isCalling")
        return ThingCallManager.curCallUnit != null
    }

    /**
     * The call UI must invoke this once it is up. It is what turns the pending unit into the
     * current call and marks its session consumed.
     */
    override fun launchUISuccess(call: ThingCall, callInterface: ICallInterface?) {
        ThingCallManager.launchUISuccess(call, callInterface)
    }

    override fun dependencies() {
    }

    override fun init(application: Application?) {
    }
}
