package com.garverex.app.data.sensors

import com.garverex.app.domain.model.DataSourceStatus
import com.garverex.app.domain.model.DataSourceType
import java.time.LocalTime

/**
 * Returns fixed sample values whenever enabled; wakeTime is ignored.
 */
class StubLightSensorDataSource : LightSensorDataSource {
    override fun getLightExposureScore(enabled: Boolean, wakeTime: LocalTime?): Double? {
        return getLightExposureMetrics(enabled, wakeTime)?.totalScore
    }

    override fun getLightExposureMetrics(enabled: Boolean, wakeTime: LocalTime?): LightExposureMetrics? {
        if (!enabled) return null
        return LightExposureMetrics(
            totalScore = 62.0,
            brightLightTotalScore = 70.0,
            morningDaylightScore = 57.0,
            averageLux = 76.0
        )
    }

    /**
     * Permission is always reported as granted, even when disabled.
     */
    override fun getStatus(enabled: Boolean): DataSourceStatus {
        return DataSourceStatus(
            sourceType = DataSourceType.LIGHT_SENSOR,
            isConnected = enabled,
            isPermissionGranted = true,
            lastSyncEpochMillis = if (enabled) System.currentTimeMillis() else null,
            sampleCount = if (enabled) 16 else 0,
            message = if (enabled) "Light sensor active" else "Light sensor disabled"
        )
    }
}
