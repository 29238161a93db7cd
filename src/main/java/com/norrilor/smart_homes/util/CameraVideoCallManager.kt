/*
 * Connects the SDK's call module to this app's call screen. After login, onLoginSuccess registers
 * a UI provider for the "screen" category together with the module's message handler, so calls of
 * that category are shown through launchUI. answer and hangUp act on whatever unit
 * ThingCallManager holds as current, and they run on the call module's coroutine scope.
 */
package com.norrilor.smart_homes.util

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.calverex.sdk.core.PluginManager
import com.calverex.smart.call.module.ThingCallManager
import com.calverex.smart.call.module.api.IThingCallModule
import com.calverex.smart.call.module.api.bean.ThingCall
import com.calverex.smart.call.module.api.ui.ICallInterfaceProvider
import com.calverex.smart.call.module.api.util.callModuleScope
import com.calverex.smart.call.module.unit.ThingCallUnitIn
import com.calverex.smart.sdk.ThingBaseSdk
import com.norrilor.smart_homes.CameraVideoCallActivity
import kotlinx.coroutines.launch

/** Video calls with the user's screens, shown in CameraVideoCallActivity while the user is signed in. */
object CameraVideoCallManager {
    /** The bizType or category of the calls that this app shows. */
    const val CATEGORY = "screen"

    @JvmField
    val callModule: Lazy<IThingCallModule?> = lazy { PluginManager.service(IThingCallModule::class.java) }

    private val interfaceProvider = object : ICallInterfaceProvider {
        override fun launchUI(call: ThingCall) {
            val context = ThingBaseSdk.getApplication()
            // Posting to the main looper starts the activity on the main thread whichever thread
            // calls launchUI; starting from the application context needs FLAG_ACTIVITY_NEW_TASK.
            Handler(Looper.getMainLooper()).post {
                context.startActivity(
                    Intent(context, CameraVideoCallActivity::class.java)
                        .putExtra(CameraVideoCallActivity.EXTRA_CALL, call)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }

    @JvmStatic
    fun onLoginSuccess() {
        callModule.value?.run {
            registerCallModuleProvider(CATEGORY, interfaceProvider)
            registerMessageHandler()
        }
    }

    /** Answers the incoming call that is on screen. */
    @JvmStatic
    fun answer() {
        // Only a current unit of type ThingCallUnitIn is answered; any other unit, or none, is
        // ignored.
        callModuleScope.launch { (ThingCallManager.curCallUnit as? ThingCallUnitIn)?.answerClick() }
    }

    /** Hangs up, or rejects, the call that is on screen. */
    @JvmStatic
    fun hangUp() {
        callModuleScope.launch {
            ThingCallManager.curCallUnit?.run {
                // destroy runs only after hangupClick returns; with no current unit, neither is
                // called.
                hangupClick()
                destroy()
            }
        }
    }
}
