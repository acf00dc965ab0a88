/*
 * Implements the bridge contract with constant data. getNormalisedInput returns the same fixed
 * sleep, light, activity and heart-rate scores whenever it is enabled and null when it is
 * disabled. getStatus reports the bridge as unavailable and never synced in both cases.
 */
package com.garverex.app.data.sensors

import com.garverex.app.domain.model.DataSourceStatus
import com.garverex.app.domain.model.DataSourceType
import com.garverex.app.domain.model.NormalisedRhythmInput
import java.time.LocalTime

class FakeExternalSensorBridgeDataSource : ExternalSensorBridgeDataSource {
    /**
     * Each call builds a new object with the same constants, so values such as the 03:40 midpoint
     * and 7.4 sleep hours never vary.
     */
    override fun getNormalisedInput(enabled: Boolean): NormalisedRhythmInput? {
        if (!enabled) return null
        return NormalisedRhythmInput(
            sleepMidpoint = LocalTime.of(3, 40),
            sleepDurationHours = 7.4,
            sleepRegularityScore = 68.0,
            lightExposureScore = 64.0,
            morningLightExposureScore = 68.0,
            eveningLightExposureScore = 58.0,
            activityTimingScore = 61.0,
            stepsCount = 7600.0,
            activityMinutes = 52.0,
            hrvScore = 59.0,
            dayHrvScore = 57.0,
            nightHrvScore = 63.0,
            restingHeartRateScore = 55.0,
        )
    }

    /**
     * When enabled, the quality contribution is 8 even though available is false; when disabled,
     * it is 0.
     */
    override fun getStatus(enabled: Boolean): DataSourceStatus {
        return DataSourceStatus(
            type = DataSourceType.EXTERNAL_SENSOR_BRIDGE,
            enabled = enabled,
            available = false,
            lastSyncEpochMillis = null,
            qualityContribution = if (enabled) 8 else 0,
            detail = if (enabled) "External bridge not configured yet" else "External bridge disabled",
        )
    }
}
