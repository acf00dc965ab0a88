/*
 * Holds a timing score, step count and activity minutes, each nullable.
 */
package com.garverex.app.data.sensors

data class MotionActivityMetrics(
    val activityTimingScore: Double?,
    val stepsCount: Double?,
    val activityMinutes: Double?
)
