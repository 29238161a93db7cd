/*
 * Each constant carries the number stored in ConditionBase.condType.
 */
package com.calverex.scene.core.enumerate

/** How the cloud matches a condition: by its expression, or by the value as a whole. */
enum class CondType(val type: Int) {
    EXPR_MATCH(1), SIMPLE_MATCH(2)
}
