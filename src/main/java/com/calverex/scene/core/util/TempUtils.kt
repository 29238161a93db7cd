/*
 * Exact match against four unit spellings; null or any other text gives false.
 */
package com.calverex.scene.core.util

object TempUtils {
    private val TEMP_UNITS = setOf("℃", "℉", "°C", "°F")

    /** Whether a dp's unit is a temperature unit. */
    fun isTempUnit(unit: String?) = unit in TEMP_UNITS
}
