/*
 * Opens the UI for the calls of the category this provider is registered for.
 */
package com.calverex.smart.call.module.api.ui

import com.calverex.smart.call.module.api.bean.ThingCall

interface ICallInterfaceProvider {
    /** Opens the call's UI, which then reports to IThingCallModule.launchUISuccess. */
    fun launchUI(call: ThingCall)
}
