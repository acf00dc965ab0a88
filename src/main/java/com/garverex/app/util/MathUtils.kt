/*
 * Small numeric helpers for clamping, averaging that skips nulls, and range percentages.
 */
package com.garverex.app.util

import kotlin.math.roundToInt

object MathUtils {
    fun clamp(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)

    fun clamp(value: Double, min: Double, max: Double): Double = value.coerceIn(min, max)

    /**
     * Nulls are dropped first, and an empty or all-null list returns null.
     */
    fun average(values: List<Double?>): Double? {
        val filtered = values.filterNotNull()
        return if (filtered.isEmpty()) null else filtered.average()
    }

    /**
     * For example, value 7.5 in 5..10 gives 50. Values outside the range clamp to 0 or 100.
     */
    fun percent(value: Double, min: Double, max: Double): Int {
        if (max <= min) return 0
        val normalized = ((value - min) / (max - min)) * 100.0
        return normalized.roundToInt().coerceIn(0, 100)
    }
}
