/*
 * Turns a day's sleep, activity, heart and light signals into a rhythm score, a label and four
 * explanation sentences. PatentRhythmMath.components reduces the raw inputs to per-signal
 * components, and PatentRhythmMath.calculateCrsScore weights them with the adaptive weights. A
 * seven-day consistency boost and a penalty for empty signal groups adjust that value, which is
 * then passed to MathUtils.clamp with bounds 0 and 100. The same components object chooses the
 * explanation sentences.
 */
package com.garverex.app.domain.usecase

import com.garverex.app.domain.model.AdaptiveCrsWeights
import com.garverex.app.domain.model.CrsResult
import com.garverex.app.util.MathUtils
import com.garverex.app.util.PatentRhythmMath
import java.time.LocalTime

class CalculateCrsUseCase {
    /**
     * Each nullable signal may be absent. Absent signals go to the components calculation as null
     * and also decide the missing-group penalty, while bioTimeOffsetMinutes is always supplied and
     * belongs to no group.
     */
    operator fun invoke(
        sleepRegularityScore: Double?,
        sleepDurationHours: Double?,
        bioTimeOffsetMinutes: Int,
        lightExposureScore: Double?,
        morningLightExposureScore: Double?,
        eveningLightExposureScore: Double?,
        activityTimingScore: Double?,
        stepsCount: Double?,
        activityMinutes: Double?,
        hrvScore: Double?,
        dayHrvScore: Double?,
        nightHrvScore: Double?,
        restingHeartRateScore: Double?,
        sevenDayRhythmConsistency: Double?,
        sleepMidpoint: LocalTime? = null,
        adaptiveWeights: AdaptiveCrsWeights = AdaptiveCrsWeights.DEFAULT,
    ): CrsResult {
        val components = PatentRhythmMath.components(
            sleepMidpoint,
            sleepRegularityScore,
            sleepDurationHours,
            lightExposureScore,
            morningLightExposureScore,
            eveningLightExposureScore,
            activityTimingScore,
            stepsCount,
            activityMinutes,
            hrvScore,
            dayHrvScore,
            nightHrvScore,
            restingHeartRateScore,
            bioTimeOffsetMinutes,
        )
        // A group counts as missing only when every one of its inputs is null, so stepsCount alone
        // clears the activity group. Example: with no heart data and no light data, two entries
        // are true and the penalty is 6.
        val missingGroups = listOf(
            sleepRegularityScore == null && sleepDurationHours == null && sleepMidpoint == null,
            activityTimingScore == null && stepsCount == null && activityMinutes == null,
            hrvScore == null && dayHrvScore == null && nightHrvScore == null && restingHeartRateScore == null,
            lightExposureScore == null && morningLightExposureScore == null && eveningLightExposureScore == null,
        )
        // Each signal group with no data at all costs 3 points.
        val missingPenalty = missingGroups.count { it } * 3.0
        // Without a seven-day value the baseline is 50 and the boost is zero. Each point away from
        // 50 moves the score by 0.08, so 75 adds 2.0 and 25 subtracts 2.0.
        val baseline = sevenDayRhythmConsistency ?: 50.0
        val baselineBoost = ((baseline - 50.0) * 0.08)
        // toInt truncates toward zero before MathUtils.clamp, so 74.9 becomes 74 and falls in
        // "Steady" rather than "Strong rhythm".
        val raw = (PatentRhythmMath.calculateCrsScore(
            components,
            adaptiveWeights,
        ) + baselineBoost - missingPenalty).toInt()
        val score = MathUtils.clamp(raw, 0, 100)
        val label = when {
            score >= 75 -> "Strong rhythm"
            score >= 60 -> "Steady"
            score >= 45 -> "Variable"
            else -> "Needs support"
        }
        // Light is judged from the raw inputs rather than the components. When all three light
        // values are null, the cautious sentence wins even if components.lightExposure is 60 or
        // more.
        val lightMissing = lightExposureScore == null &&
            morningLightExposureScore == null &&
            eveningLightExposureScore == null
        val explanation = listOf(
            if (components.sleepTiming >= 65) {
                "Sleep timing (ST) is currently supporting circadian stability."
            } else {
                "Sleep timing (ST) is currently limiting circadian stability."
            },
            if (components.activity >= 60) {
                "Activity timing (A), steps, and active minutes are supporting a steadier daily rhythm."
            } else {
                "Activity timing (A), steps, or active minutes are not yet giving strong rhythm support."
            },
            if (components.hrv >= 60) {
                "Heart rate variability (HRV) and cardiovascular recovery signals are contributing positively."
            } else {
                "Heart rate variability (HRV) or day-night recovery signals are reducing overall rhythm support."
            },
            if (lightMissing) {
                "Phone-measured light timing (LE) is not strong enough to read yet, so GarveRex is treating it cautiously."
            } else if (components.lightExposure >= 60) {
                "Phone-measured light timing (LE), especially morning-evening timing, is helping anchor the rhythm."
            } else {
                "Phone-measured light timing (LE) looks uncertain or less supportive across the current morning-evening pattern."
            },
        )
        return CrsResult(score = score, label = label, contributingFactors = explanation)
    }
}
