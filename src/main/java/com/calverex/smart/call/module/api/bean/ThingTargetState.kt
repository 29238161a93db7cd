/*
 * Records how the target took the call; an ANSWER sets ALREADY_ANSWERED.
 */
package com.calverex.smart.call.module.api.bean

enum class ThingTargetState {
    ALREADY_ANSWERED, OTHER_ANSWERED
}
