/*
 * Joins the prefix and dp id, then the given operator and an Int operand; the operator string is
 * not checked here.
 */
package com.calverex.scene.core.protocol.expr.usualimpl

import com.calverex.scene.core.enumerate.ExprType
import com.calverex.scene.core.protocol.expr.Rule

/** Compares a numeric dp with a value, such as ["$dp3", ">", 25]. */
class ValueRule private constructor(expr: List<Any?>) : Rule(expr) {
    companion object {
        fun newInstance(dpId: String, operator: String, value: Int, type: ExprType) =
            ValueRule(listOf(type.prefix + dpId, operator, value))
    }
}
