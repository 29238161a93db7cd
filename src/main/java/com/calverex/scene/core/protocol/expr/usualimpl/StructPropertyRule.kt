/*
 * The key takes no dp prefix and the operator can be any string; StructRule gathers these
 * expressions.
 */
package com.calverex.scene.core.protocol.expr.usualimpl

import com.calverex.scene.core.protocol.expr.Rule

/** Compares one property of a struct dp, such as ["mode", "==", "auto"]. */
class StructPropertyRule private constructor(expr: List<Any?>) : Rule(expr) {
    companion object {
        fun newInstance(propertyKey: String, operator: String, value: Any) =
            StructPropertyRule(listOf(propertyKey, operator, value))
    }
}
