/*
 * Base for tagged one-shot timers. start schedules the notification on callModuleScope after
 * timeout and keeps the returned job, which cancel later stops.
 */
package com.calverex.smart.call.module.api.util

import com.calverex.smart.android.common.utils.L
import kotlinx.coroutines.Job

abstract class AbsTimer(
    override val timeout: Long,
    override val notification: () -> Unit,
    val tag: String
) : Timer {

    override var timerJob: Job? = null

    override fun cancel() {

        L.d(tag, "cancel")

        // The null-safe call means cancelling before start only logs.
        timerJob?.cancel()
    }

    override fun start() {
        L.d(tag, "start")
        timerJob = callModuleScope.executeDelay(timeout) {
            L.d(tag, "timeout notification")
            notification()
        }
    }
}
