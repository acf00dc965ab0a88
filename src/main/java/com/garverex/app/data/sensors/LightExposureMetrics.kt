/*
 * Scores from computeLightExposureMetrics, each kept within 0 to 100.
 */
package com.garverex.app.data.sensors

data class LightExposureMetrics(
    val totalScore: Double,
    val morningScore: Double,
    val eveningScore: Double,
    val confidenceScore: Double = 100.0
)
