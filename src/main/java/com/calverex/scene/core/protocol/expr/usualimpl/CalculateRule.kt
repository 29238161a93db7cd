/*
 * Unlike the other rules, it always uses the DEVICE prefix and takes a value of any type, leaving
 * that type to the caller.
 */
package com.calverex.scene.core.protocol.expr.usualimpl

import com.calverex.scene.core.enumerate.ExprType
import com.calverex.scene.core.protocol.expr.Rule

/** Matches the value that a device dp has held over a calculated span, such as ["$dp1", "==", true]. */
class CalculateRule private constructor(expr: List<Any?>) : Rule(expr) {
    companion object {
        fun newInstance(dpId: String, value: Any) = CalculateRule(listOf(ExprType.DEVICE.prefix + dpId, "==", value))
    }
}
