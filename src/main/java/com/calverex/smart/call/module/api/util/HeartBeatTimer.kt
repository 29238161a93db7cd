/*
 * Sets the AbsTimer log tag and makes the default timeout 12000.
 */
package com.calverex.smart.call.module.api.util

class HeartBeatTimer(
    timeout: Long = 12000L,
    notification: () -> Unit
) : AbsTimer(timeout, notification, "HeartBeatTimer")
