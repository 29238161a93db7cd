/*
 * Names the call types; value gives the name, so "oneToOne".
 */
package com.calverex.smart.call.module.api.bean

enum class ThingCallType {
    oneToOne;

    val value: String
        get() = name
}
