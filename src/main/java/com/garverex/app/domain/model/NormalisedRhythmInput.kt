/*
 * Holds the rhythm inputs per signal: sleep timing and duration plus scores for light, activity,
 * heart-rate variability and resting heart rate.
 */
package com.garverex.app.domain.model

import java.time.LocalTime

/**
 * Every field is nullable so a missing signal can be left null rather than zero, and the split
 * light and HRV scores and the step and minute counts default to null.
 */
data class NormalisedRhythmInput(
    val sleepMidpoint: LocalTime?,
    val sleepDurationHours: Double?,
    val sleepRegularityScore: Double?,
    val lightExposureScore: Double?,
    val morningLightExposureScore: Double? = null,
    val eveningLightExposureScore: Double? = null,
    val lightExposureConfidenceScore: Double? = null,
    val activityTimingScore: Double?,
    val stepsCount: Double? = null,
    val activityMinutes: Double? = null,
    val hrvScore: Double?,
    val dayHrvScore: Double? = null,
    val nightHrvScore: Double? = null,
    val restingHeartRateScore: Double?
)
