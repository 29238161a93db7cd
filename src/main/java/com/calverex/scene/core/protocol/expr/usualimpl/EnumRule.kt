/*
 * newInstance joins the type's prefix and the dp id, so DEVICE and "2" give "$dp2", and compares
 * the result with the enum value by "==".
 */
package com.calverex.scene.core.protocol.expr.usualimpl

import com.calverex.scene.core.enumerate.ExprType
import com.calverex.scene.core.protocol.expr.Rule

/** Matches an enum dp with one of its values, such as ["$dp2", "==", "colour"]. */
class EnumRule private constructor(expr: List<Any?>) : Rule(expr) {
    companion object {
        fun newInstance(dpId: String, value: String, type: ExprType) = EnumRule(listOf(type.prefix + dpId, "==", value))
    }
}
