/*
 * Declares a live call's session id and UI, plus the hooks for the UI starting, the user hanging
 * up, and teardown.
 */
package com.calverex.smart.call.module.api.unit

import com.calverex.smart.call.module.api.ui.ICallInterface

/** One call, from its launch to its end. */
interface IThingCallUnit {
    val sessionId: String
    var callInterface: ICallInterface?

    fun launchUISuccess()

    /** The user hung up. */
    fun hangupClick()

    /** Ends the call here and closes its UI. */
    fun destroy()
}
