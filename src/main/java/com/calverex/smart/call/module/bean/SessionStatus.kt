/*
 * Holds a session's status text, null until set.
 */
package com.calverex.smart.call.module.bean

data class SessionStatus(var status: String? = null)
