/*
 * Sets the AbsTimer log tag and makes the default timeout 30000.
 */
package com.calverex.smart.call.module.api.util

class AnswerResponseTimer(
    timeout: Long = 30000L,
    notification: () -> Unit
) : AbsTimer(timeout, notification, "AnswerResponseTimer")
