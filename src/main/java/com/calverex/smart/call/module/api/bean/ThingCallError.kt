/*
 * Names why a call, or one of its steps, failed.
 */
package com.calverex.smart.call.module.api.bean

enum class ThingCallError {
    GENERAL, BUSY, ALREADY_ANSWERED, TIMEOUT
}
