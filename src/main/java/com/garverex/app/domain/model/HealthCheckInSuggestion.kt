/*
 * Holds an immutable check-in result that pairs a direction and level with an integer confidence,
 * shifts and drops, where only the sleep shift may be null.
 */
package com.garverex.app.domain.model

data class HealthCheckInSuggestion(
    val direction: HealthCheckInDirection,
    val level: HealthCheckInLevel,
    val confidence: Int,
    val offsetShiftMinutes: Int,
    val crsDrop: Int,
    val energyDrop: Int,
    val sleepShiftMinutes: Int?,
)
