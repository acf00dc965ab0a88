/*
 * Supplies fixed motion data for use without a real sensor. A StateFlow holds one constant state,
 * and metrics are fixed numbers when enabled and null otherwise. Status is rebuilt on each call
 * from the enabled flag.
 */
package com.garverex.app.data.sensors

import com.garverex.app.domain.model.DataSourceStatus
import com.garverex.app.domain.model.DataSourceType
import com.garverex.app.domain.model.MotionSensorState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class StubMotionSensorDataSource : MotionSensorDataSource {
    /**
     * lastMotionEpochMillis is set once when the object is constructed, so it grows older for as
     * long as the stub lives. Its timing score of 58 matches the metrics.
     */
    private val state = MutableStateFlow(
        MotionSensorState(
            available = true,
            activityTimingScore = 58.0,
            lastMotionEpochMillis = System.currentTimeMillis(),
            qualityContribution = 14,
            detail = "Motion sensor active",
            activityPermissionGranted = true,
            stepSensorAvailable = true
        )
    )

    /**
     * Callers get a read-only view, and nothing in this class ever emits a new value.
     */
    override fun observeState(): StateFlow<MotionSensorState> = state.asStateFlow()

    override fun getActivityTimingScore(enabled: Boolean): Double? {
        // The score is read through the metrics, so it is null when disabled and 58 when enabled.
        return getActivityMetrics(enabled)?.activityTimingScore
    }

    override fun getActivityMetrics(enabled: Boolean): MotionActivityMetrics? {
        if (!enabled) return null
        return MotionActivityMetrics(
            activityTimingScore = 58.0,
            stepsCount = 8_200.0,
            activityMinutes = 54.0
        )
    }

    /**
     * Quality contribution 14 mirrors the initial state when enabled.
     */
    override fun getStatus(enabled: Boolean): DataSourceStatus {
        // When enabled, the sync time is the current clock on each call; when disabled, it is null
        // and the contribution is 0.
        return DataSourceStatus(
            type = DataSourceType.MOTION_SENSOR,
            enabled = enabled,
            available = true,
            lastSyncEpochMillis = if (enabled) System.currentTimeMillis() else null,
            qualityContribution = if (enabled) 14 else 0,
            detail = if (enabled) "Motion sensor active" else "Motion sensor disabled"
        )
    }
}
