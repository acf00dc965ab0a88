/*
 * Immutable value object for a readiness status, its current time window and an optional later
 * better window.
 */
package com.garverex.app.domain.model

import java.time.LocalTime

/**
 * Being a data class, equality and copy cover all eight fields; nextBetterStart and nextBetterEnd
 * are nullable independently.
 */
data class MentalExerciseReadinessWindow(
    val status: MentalExerciseReadinessStatus,
    val currentStart: LocalTime,
    val currentEnd: LocalTime,
    val nextBetterStart: LocalTime?,
    val nextBetterEnd: LocalTime?,
    val sessionLengthMinMinutes: Int,
    val sessionLengthMaxMinutes: Int,
    val recoverySensitive: Boolean,
)
