package com.calverex.smart.call.module.api.ui

import com.calverex.smart.call.module.api.bean.ThingCall

/** A call's UI. */
interface ICallInterface {
    /** The call ended. */
    fun callCancel(call: ThingCall)

    /** The call's targetState changed. */
    fun callUpdate(call: ThingCall)
}
