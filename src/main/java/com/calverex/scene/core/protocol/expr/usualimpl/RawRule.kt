/*
 * Unlike the other rules, the list has a single element, the prefixed id, with no operator or
 * operand.
 */
package com.calverex.scene.core.protocol.expr.usualimpl

import com.calverex.scene.core.enumerate.ExprType
import com.calverex.scene.core.protocol.expr.Rule

/** Names a raw or string dp whose value is matched as a whole, such as ["$dp5"]. */
class RawRule private constructor(expr: List<Any?>) : Rule(expr) {
    companion object {
        fun newInstance(dpId: String, type: ExprType) = RawRule(listOf(type.prefix + dpId))
    }
}
