/*
 * The left side is the fixed literal "$member", escaped so Kotlin does not read it as a template;
 * only the member varies.
 */
package com.calverex.scene.core.protocol.expr.usualimpl

import com.calverex.scene.core.protocol.expr.Rule

/** Matches the lock member that opened a lock, such as ["$member", "==", "12"]. */
class LockMemberRule private constructor(expr: List<Any?>) : Rule(expr) {
    companion object {
        fun newInstance(member: String) = LockMemberRule(listOf("\$member", "==", member))
    }
}
