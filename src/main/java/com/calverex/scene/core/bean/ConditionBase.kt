/*
 * Mutable fields with defaults: ids and sub-ids start empty, numbers start at 0, and expr and
 * extraInfo start null.
 */
package com.calverex.scene.core.bean

/** A scene condition as the cloud's linkage rule holds it. */
class ConditionBase {
    var entityId: String = ""
    var entityType: Int = 0
    var entitySubIds: String = ""
    var expr: List<Any?>? = null
    var condType: Int = 0
    var extraInfo: Map<String, Any?>? = null
}
