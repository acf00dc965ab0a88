package com.garverex.app.data.health

import com.garverex.app.domain.model.DataSourceStatus
import com.garverex.app.domain.model.DataSourceType
import com.garverex.app.domain.model.NormalisedRhythmInput
import java.time.LocalTime

class StubFitbitDataSource : FitbitDataSource {

    /**
     * Disabled always gives null; enabled always gives the same fixed values, with the unset
     * metrics left null.
     */
    override fun getNormalisedInput(enabled: Boolean): NormalisedRhythmInput? {
        if (!enabled) return null
        return NormalisedRhythmInput(
            nocturnalHeartRateMinimumTime = LocalTime.of(3, 50),
            heartRestingClockOffsetHours = 7.2,
            nocturnalSpo2IntegralAUC = 64.0,
            breathingRateElevatedTime = null,
            hrvRecoveryImprovements = null,
            sleepContinuityTransitionTime = null,
            sleepHrvRecoveryTime = null,
            dailyHrvSummary = 60.0,
            dailySteps = 8_200.0,
            sleepEfficiencyMorning = 56.0,
            sleepEfficiencyEvening = 56.0,
            timeInBedMorning = 58.0,
            timeInBedEvening = 61.0,
            sleepScore = 53.0,
            activityMinimumStreakSteps = 112,
            activityPlateauPhase = null
        )
    }

    /**
     * Always reports unconfigured; a 10-day window is claimed only when enabled, 0 otherwise, and
     * the summary text switches the same way.
     */
    override fun getStatus(enabled: Boolean) = DataSourceStatus(
        dataSourceType = DataSourceType.FITBIT,
        enabled = enabled,
        configured = false,
        errorMessage = null,
        dataWindowDays = if (enabled) 10 else 0,
        summary = if (enabled) "Fitbit not connected" else "Fitbit integration disabled"
    )
}
