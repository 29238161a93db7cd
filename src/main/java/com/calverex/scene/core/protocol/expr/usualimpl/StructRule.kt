/*
 * The expression is a list of lists: each property rule's expr in order, so one rule gives
 * [["mode","==","auto"]] and none gives [].
 */
package com.calverex.scene.core.protocol.expr.usualimpl

import com.calverex.scene.core.protocol.expr.Rule

/** Matches a struct dp when every property rule holds: the list of their expressions. */
class StructRule private constructor(expr: List<Any?>) : Rule(expr) {
    companion object {
        fun newInstance(properties: List<StructPropertyRule>) = StructRule(properties.map { it.expr })
    }
}
