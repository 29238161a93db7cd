/*
 * Builds the three-part expression from a prefix, a dp id and a boolean; the private constructor
 * leaves newInstance as the only way in.
 */
package com.calverex.scene.core.protocol.expr.usualimpl

import com.calverex.scene.core.enumerate.ExprType
import com.calverex.scene.core.protocol.expr.Rule

/** Matches a boolean dp, such as ["$dp1", "==", true]. */
class BoolRule private constructor(expr: List<Any?>) : Rule(expr) {
    companion object {
        fun newInstance(dpId: String, value: Boolean, type: ExprType) = BoolRule(listOf(type.prefix + dpId, "==", value))
    }
}
