package com.garverex.app.data.sensors

import com.garverex.app.domain.model.DataSourceStatus
import com.garverex.app.domain.model.DataSourceType
import com.garverex.app.domain.model.NormalisedRhythmInput
import java.time.LocalTime

/**
 * Fixed sample values for an external bridge. getStatus always reports it as unavailable, yet
 * getNormalisedInput returns data whenever enabled.
 */
class FakeExternalSensorBridgeDataSource : ExternalSensorBridgeDataSource {
    override fun getNormalisedInput(enabled: Boolean): NormalisedRhythmInput? {
        if (!enabled) return null
        return NormalisedRhythmInput(
            estimatedSleepMidpoint = LocalTime.of(3, 40),
            deepSleepMinutesRatio = 7.4,
            averageHeartRate24h = 68.0,
            lowestHeartRateDuringSleep = 64.0,
            averageHeartRateDuringSleep = 68.0,
            hrvIndicator = 58.0,
            recoveryScore = 61.0,
            activityLevel = 7600.0,
            hrIndicator = 52.0,
            stress = 59.0,
            sleep = 57.0,
            lightExposure = 63.0,
            screenExposureNight = 55.0,
        )
    }

    override fun getStatus(enabled: Boolean): DataSourceStatus {
        // Enabled gives a quality contribution of 8 even though available is always false.
        return DataSourceStatus(
            type = DataSourceType.EXTERNAL_SENSOR_BRIDGE,
            enabled = enabled,
            available = false,
            lastUpdatedEpochMillis = null,
            qualityContribution = if (enabled) 8 else 0,
            detail = if (enabled) "External bridge not configured yet" else "External bridge disabled",
        )
    }
}
