/*
 * Ends an answered doorbell call after ten minutes, counted from when this task was made, by
 * checking back on the session's timeout handler.
 */
package com.calverex.smart.camera.middleware

import android.os.SystemClock

/** Hangs up an answered call once it has gone on for MAX_CALL_SECONDS; until then it checks back. */
class CallTimeoutTask(private val callSession: CallSession) : Runnable {
    private val answeredAt = SystemClock.uptimeMillis()

    override fun run() {
        // Uptime is the Handler's own clock. Run 120 s after answering, left is 480000 ms and the
        // task posts itself again.
        val left = answeredAt + MAX_CALL_SECONDS * 1000L - SystemClock.uptimeMillis()
        if (left > 0) {
            callSession.timeoutHandler.postDelayed(this, left)
        } else {
            DoorBellManager.hangupDoorBellCall(callSession.callModel.messageId)
        }
    }

    companion object {
        const val MAX_CALL_SECONDS = 600
    }
}
