/*
 * Bundles optional sensor-derived scores and an update timestamp; each defaults to null when
 * absent.
 */
package com.garverex.app.domain.model

data class SensorSnapshot(
    val lightExposureScore: Double? = null,
    val activityTimingScore: Double? = null,
    val hrvScore: Double? = null,
    val restingHeartRateScore: Double? = null,
    val lastUpdatedEpochMillis: Long? = null
)
