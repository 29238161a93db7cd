/*
 * Lets a call unit report back to its owner. AbsThingCallUnit.destroy calls
 * callUnitHasBeenDisposed last, after the UI has heard callCancel.
 */
package com.calverex.smart.call.module.api.unit

import com.calverex.smart.call.module.api.bean.ThingCall
import com.calverex.smart.call.module.api.ui.ICallInterface
import com.calverex.smart.call.module.unit.AbsThingCallUnit

interface ICallUnitListener {
    fun callUnitHasBeenDisposed(callUnit: AbsThingCallUnit)

    fun launchUISuccess(call: ThingCall, callInterface: ICallInterface?)
}
