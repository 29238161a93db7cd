/*
 * Times one doorbell call on the main looper. start arms a ring timeout that cancels the call,
 * removes it from DoorBellManager and tells every observer. The call timeout of an answered call
 * runs on its own handler.
 */
package com.calverex.smart.camera.middleware

import android.os.Handler
import android.os.Looper
import com.calverex.smart.android.camera.sdk.bean.ThingDoorBellCallModel
import com.calverex.smart.android.network.util.TimeStampManager

/**
 * One doorbell call: its model, the ring timeout on handler and, once answered, the call timeout on
 * timeoutHandler.
 */
class CallSession {
    val callModel = ThingDoorBellCallModel()
    val handler = Handler(Looper.getMainLooper())
    val timeoutHandler = Handler(Looper.getMainLooper())

    /** Arms the ring timeout: a call that rings out is canceled and leaves the manager. */
    fun start() {
        val timeout = DoorBellConfig.dataSource?.getDoorbellRingTimeOut(callModel.devId, DoorBellConfig.ringTimeOut)
            ?: DoorBellConfig.ringTimeOut
        // The time the call has already rung, in ms: the server clock's seconds times 1000, less
        // the call's own time.
        val rung = TimeStampManager.instance().currentTimeStamp * 1000 - callModel.time
        // The delay takes off what has already rung: a 25 s timeout with 5000 ms rung fires after
        // 20000 ms. A negative delay runs as soon as the looper can.
        handler.postDelayed({
            callModel.isCanceled = true
            DoorBellManager.removeCallSession(this)
            for (observer in DoorBellManager.getAllObservers()) {
                observer.doorBellCallDidCanceled(callModel, true)
            }
        }, timeout * 1000L - rung)
    }
}
