/*
 * Provides one shared coroutine scope whose work all runs on a single named thread, queued in
 * order in an unbounded queue.
 */
package com.calverex.smart.call.module.api.util

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher

private val CallModulePool = ThreadPoolExecutor(
    1,
    1, 10L, TimeUnit.SECONDS,
    LinkedBlockingQueue<Runnable>()
) { runnable -> Thread(runnable, "CallModuleThread") }

val CALL_MODULE: ExecutorCoroutineDispatcher by lazy {
    CallModulePool.asCoroutineDispatcher()
}

/**
 * SupervisorJob stops one failed child from cancelling the scope or its sibling jobs.
 */
val callModuleScope: CoroutineScope = CoroutineScope(SupervisorJob() + CALL_MODULE)
