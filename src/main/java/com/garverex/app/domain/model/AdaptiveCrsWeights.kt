/*
 * Holds four weights, each defaulting to 0.25, with a sample count and last-update epoch day;
 * normalised() scales them so they sum to one.
 */
package com.garverex.app.domain.model

data class AdaptiveCrsWeights(
    val sleepTiming: Double = DEFAULT_WEIGHT,
    val activity: Double = DEFAULT_WEIGHT,
    val hrv: Double = DEFAULT_WEIGHT,
    val lightExposure: Double = DEFAULT_WEIGHT,
    val sampleCount: Int = 0,
    val lastUpdatedEpochDay: Long? = null,
) {
    fun normalised(): AdaptiveCrsWeights {
        val values = listOf(
            sleepTiming.coerceAtLeast(0.0),
            activity.coerceAtLeast(0.0),
            hrv.coerceAtLeast(0.0),
            lightExposure.coerceAtLeast(0.0),
        )
        // Negatives count as zero, so 1, 1, -2, 0 gives a total of 2 and weights 0.5, 0.5, 0, 0.
        val total = values.sum()
        // If every weight is zero or negative, the equal defaults come back, keeping the count and
        // day.
        if (total <= 0.0) return DEFAULT.copy(sampleCount = sampleCount, lastUpdatedEpochDay = lastUpdatedEpochDay)
        return copy(
            sleepTiming = values[0] / total,
            activity = values[1] / total,
            hrv = values[2] / total,
            lightExposure = values[3] / total,
        )
    }

    companion object {
        const val DEFAULT_WEIGHT = 0.25

        val DEFAULT = AdaptiveCrsWeights()
    }
}
