/*
 * Immutable snapshot of motion sensing: availability, which sensor source is active, activity
 * permission state, and an optional activity timing score with the last motion time.
 */
package com.garverex.app.domain.model

/**
 * Defaults describe a disabled sensor that is unavailable, has no score and contributes zero to
 * quality.
 */
data class MotionSensorState(
    val available: Boolean = false,
    val activityTimingScore: Double? = null,
    val lastMotionEpochMillis: Long? = null,
    val qualityContribution: Int = 0,
    val detail: String = "Motion sensor disabled in GarveRex.",
    val usingStepSensor: Boolean = false,
    val usingAccelerometer: Boolean = false,
    val stepSensorAvailable: Boolean = false,
    val activityPermissionGranted: Boolean = true,
    val activityPermissionRecommended: Boolean = false
)
