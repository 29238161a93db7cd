/*
 * Declares a one-shot timer and a coroutine delay helper.
 */
package com.calverex.smart.call.module.api.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Runs notification once timeout milliseconds have passed since start. */
interface Timer {
    val timeout: Long
    val notification: () -> Unit
    var timerJob: Job?

    fun cancel()

    fun start()
}

/**
 * Runs in the receiver scope. If the Job or the scope is cancelled during the delay, block never
 * runs.
 */
fun CoroutineScope.executeDelay(ms: Long, block: () -> Unit): Job = launch {
    delay(ms)
    block()
}
