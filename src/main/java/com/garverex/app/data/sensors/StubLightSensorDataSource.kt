/*
 * Returns fixed light exposure figures when enabled and null when disabled, ignoring wakeTime. The
 * score is read from the metrics, so the two always agree.
 */
package com.garverex.app.data.sensors

import com.garverex.app.domain.model.DataSourceStatus
import com.garverex.app.domain.model.DataSourceType
import java.time.LocalTime

class StubLightSensorDataSource : LightSensorDataSource {
    override fun getLightExposureScore(enabled: Boolean, wakeTime: LocalTime?): Double? {
        return getLightExposureMetrics(enabled, wakeTime)?.totalScore
    }

    override fun getLightExposureMetrics(enabled: Boolean, wakeTime: LocalTime?): LightExposureMetrics? {
        if (!enabled) return null
        return LightExposureMetrics(
            totalScore = 62.0,
            morningScore = 70.0,
            eveningScore = 57.0,
            confidenceScore = 76.0
        )
    }

    /**
     * Always reported as available, even when disabled.
     */
    override fun getStatus(enabled: Boolean): DataSourceStatus {
        // When enabled, the sync time is the current clock on every call and the quality
        // contribution is 16; when disabled, both are cleared to null and 0.
        return DataSourceStatus(
            type = DataSourceType.LIGHT_SENSOR,
            enabled = enabled,
            available = true,
            lastSyncEpochMillis = if (enabled) System.currentTimeMillis() else null,
            qualityContribution = if (enabled) 16 else 0,
            detail = if (enabled) "Light sensor active" else "Light sensor disabled"
        )
    }
}
