/*
 * Records one date's computed results as an immutable value: times as minute counts, scores as
 * integers, and the sleep, light and activity measures as nullable fields.
 */
package com.garverex.app.domain.model

import java.time.LocalDate

data class DailySummarySnapshot(
    val date: LocalDate,
    val standardTimeMinutes: Int,
    val displayedBioTimeMinutes: Int,
    val bioTimeOffsetMinutes: Int,
    val crsScore: Int,
    val sleepMidpointMinutes: Int?,
    val sleepDurationHours: Double?,
    val lightExposureScore: Double?,
    val activityTimingScore: Double?,
    val moodValence: Int,
    val moodEnergy: Int,
    val moodStability: Int,
    val dataQualityScore: Int
)
