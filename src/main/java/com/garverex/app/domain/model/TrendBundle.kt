/*
 * Bundles daily summary snapshots with nine separate TrendPoint series, one per measure, into one
 * immutable value.
 */
package com.garverex.app.domain.model

/**
 * Each list defaults to empty, so callers can set only the series they have and readers never see
 * null.
 */
data class TrendBundle(
    val dailySnapshots: List<DailySummarySnapshot> = emptyList(),
    val bioTimeOffsetTrend: List<TrendPoint> = emptyList(),
    val crsTrend: List<TrendPoint> = emptyList(),
    val sleepMidpointTrend: List<TrendPoint> = emptyList(),
    val sleepDurationTrend: List<TrendPoint> = emptyList(),
    val lightExposureTrend: List<TrendPoint> = emptyList(),
    val activityTimingTrend: List<TrendPoint> = emptyList(),
    val moodValenceTrend: List<TrendPoint> = emptyList(),
    val moodEnergyTrend: List<TrendPoint> = emptyList(),
    val moodStabilityTrend: List<TrendPoint> = emptyList()
)
