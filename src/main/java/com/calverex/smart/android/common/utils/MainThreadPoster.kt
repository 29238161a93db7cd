/*
 * Queues runnables onto the main looper through one shared handler; post returns before they run.
 */
package com.calverex.smart.android.common.utils

import android.os.Handler
import android.os.Looper

/** Runs work on the main thread. */
object MainThreadPoster {
    private val handler = Handler(Looper.getMainLooper())

    fun post(runnable: Runnable) {
        handler.post(runnable)
    }
}
