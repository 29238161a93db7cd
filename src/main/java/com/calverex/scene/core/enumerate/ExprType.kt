/*
 * The backslash keeps "$dp" a literal prefix rather than a Kotlin template.
 */
package com.calverex.scene.core.enumerate

/** The kind of entity an expression reads; its prefix names the entity's value, such as "$dp1". */
enum class ExprType(val prefix: String) {
    DEVICE("\$dp")
}
