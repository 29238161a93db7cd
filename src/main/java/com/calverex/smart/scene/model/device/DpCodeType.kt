/*
 * Each function kind carries its string key, common or light, in type.
 */
package com.calverex.smart.scene.model.device

/** Whether an action sets one common dp or the dps of a light together. */
enum class DpCodeType(val type: String) {
    FUNCTION_TYPE_COMMON("common"), FUNCTION_TYPE_LIGHT("light")
}
