package com.calverex.smart.call.module.api.util

/** Rings until the call is answered or its time runs out. */
class CallResponseTimer(
    timeout: Long,
    notification: () -> Unit
) : AbsTimer(timeout, notification, "CallResponseTimer")
