/*
 * Implements FitbitDataSource with fixed values. When enabled, getNormalisedInput returns a
 * constant rhythm input with sleep, activity, HRV and resting heart rate figures but null
 * light-exposure scores. When disabled, it returns null. getStatus always marks the source
 * unavailable.
 */
package com.garverex.app.data.health

import com.garverex.app.domain.model.DataSourceStatus
import com.garverex.app.domain.model.DataSourceType
import com.garverex.app.domain.model.NormalisedRhythmInput
import java.time.LocalTime

class StubFitbitDataSource : FitbitDataSource {

    override fun getNormalisedInput(enabled: Boolean): NormalisedRhythmInput? {
        // When disabled, this returns no input at all rather than a zeroed record.
        if (!enabled) return null
        // A new object is built on each call, and the four light-exposure fields are always null.
        return NormalisedRhythmInput(
            sleepMidpoint = LocalTime.of(3, 50),
            sleepDurationHours = 7.2,
            sleepRegularityScore = 64.0,
            lightExposureScore = null,
            morningLightExposureScore = null,
            eveningLightExposureScore = null,
            lightExposureConfidenceScore = null,
            activityTimingScore = 60.0,
            stepsCount = 8_200.0,
            activityMinutes = 56.0,
            hrvScore = 56.0,
            dayHrvScore = 58.0,
            nightHrvScore = 61.0,
            restingHeartRateScore = 53.0
        )
    }

    /**
     * Always reports unavailable; a quality contribution of 10 is claimed only when enabled, 0
     * otherwise, and the detail text switches the same way.
     */
    override fun getStatus(enabled: Boolean) = DataSourceStatus(
        type = DataSourceType.FITBIT,
        enabled = enabled,
        available = false,
        lastSyncEpochMillis = null,
        qualityContribution = if (enabled) 10 else 0,
        detail = if (enabled) "Fitbit not connected" else "Fitbit integration disabled"
    )
}
