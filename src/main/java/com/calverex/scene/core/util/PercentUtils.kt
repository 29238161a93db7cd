package com.calverex.scene.core.util

/** A value's place in its range as the percentage text a dp shows, such as "50%". */
object PercentUtils {
    /** min..max onto 0..100. */
    fun getPercent(value: Int, min: Int, max: Int) = "${Math.round(100f * (value - min) / (max - min))}%"

    /** min..max onto 1..100. */
    fun getPercentFromOne(value: Int, min: Int, max: Int) = "${Math.round(99f * (value - min) / (max - min) + 1f)}%"
}
