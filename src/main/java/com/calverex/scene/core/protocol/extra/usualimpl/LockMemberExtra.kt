/*
 * One entry under "members", with the text stored as given.
 */
package com.calverex.scene.core.protocol.extra.usualimpl

/** The lock members a lock condition names. */
class LockMemberExtra(members: String) {
    val extra: Map<String, Any?> = mapOf("members" to members)
}
