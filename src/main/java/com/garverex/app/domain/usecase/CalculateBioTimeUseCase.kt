/*
 * Estimates BioTime for the current moment, with a confidence, from whichever sleep, light,
 * activity and heart signals are present. PatentRhythmMath turns the raw inputs into rhythm
 * components, then a CRS score under the given weights, then a reference time from chronotype and
 * sleep midpoint. Finally it derives a biological time from that reference, the CRS and the
 * current clock time. A manual phase adjustment is applied afterwards. The result carries the
 * offset from clock time, the confidence and up to five explanation lines.
 */
package com.garverex.app.domain.usecase

import com.garverex.app.domain.model.AdaptiveCrsWeights
import com.garverex.app.domain.model.BioTimeComputation
import com.garverex.app.domain.model.Chronotype
import com.garverex.app.util.MathUtils
import com.garverex.app.util.PatentRhythmMath
import com.garverex.app.util.TimeUtils
import java.time.LocalDateTime
import java.time.LocalTime
import kotlin.math.roundToInt

class CalculateBioTimeUseCase {
    /**
     * A null input means that signal is missing. Nulls are passed through unchanged and also lower
     * the confidence through the signal-group count below.
     */
    operator fun invoke(now: LocalDateTime, chronotype: Chronotype, sleepMidpoint: LocalTime?, sleepDurationHours: Double?, sleepRegularityScore: Double?, lightExposureScore: Double?, morningLightExposureScore: Double?, eveningLightExposureScore: Double?, activityTimingScore: Double?, stepsCount: Double?, activityMinutes: Double?, hrvScore: Double?, dayHrvScore: Double?, nightHrvScore: Double?, restingHeartRateScore: Double?, manualPhaseAdjustmentMinutes: Int, adaptiveWeights: AdaptiveCrsWeights = AdaptiveCrsWeights.DEFAULT): BioTimeComputation {
        val components = PatentRhythmMath.components(sleepMidpoint = sleepMidpoint, sleepRegularityScore = sleepRegularityScore, sleepDurationHours = sleepDurationHours, lightExposureScore = lightExposureScore, morningLightExposureScore = morningLightExposureScore, eveningLightExposureScore = eveningLightExposureScore, activityTimingScore = activityTimingScore, stepsCount = stepsCount, activityMinutes = activityMinutes, hrvScore = hrvScore, dayHrvScore = dayHrvScore, nightHrvScore = nightHrvScore, restingHeartRateScore = restingHeartRateScore)
        val crsScore = PatentRhythmMath.calculateCrsScore(components, adaptiveWeights)
        val referenceTime = PatentRhythmMath.referenceTime(chronotype, sleepMidpoint)
        var bioTime = PatentRhythmMath.biologicalTimeFromCrs(referenceTime, crsScore, now.toLocalTime())
        // This list holds four lines, the last depending on the adaptive weights. The manual
        // adjustment adds a fifth, which take(5) still keeps.
        val explanation = mutableListOf("BioTime is an estimate of where your body-clock timing appears to be today, not a diagnosis or a fixed rule.", "It blends the rhythm cues available now: sleep timing, light, movement, recovery, and manual check-ins.", "When signals are sparse or changing quickly, BioTime may move more while the app calibrates your usual pattern.", PatentRhythmMath.crsWeightNote(adaptiveWeights))
        if (manualPhaseAdjustmentMinutes != 0) {
            // The shift is applied after the CRS-based estimate, so it changes neither the CRS nor
            // the confidence. LocalTime arithmetic wraps past midnight.
            bioTime = bioTime.plusMinutes(manualPhaseAdjustmentMinutes.toLong())
            explanation += "Your manual rhythm adjustment was included after the main estimate."
        }
        // Number of signal groups (sleep, light, activity, heart) with at least one value present.
        val availableSignals = listOf(sleepMidpoint != null || sleepDurationHours != null || sleepRegularityScore != null, lightExposureScore != null || morningLightExposureScore != null || eveningLightExposureScore != null, activityTimingScore != null || stepsCount != null || activityMinutes != null, hrvScore != null || dayHrvScore != null || nightHrvScore != null || restingHeartRateScore != null).count { it }
        // Each present signal group adds 12, and the CRS adds 0.18 per point. For example, three
        // groups with CRS 50 give 34 + 36 + 9 = 79. Four groups with CRS 100 give 100, which is
        // capped at 96.
        val confidence = MathUtils.clamp((34 + availableSignals * 12 + crsScore * 0.18).roundToInt(), 20, 96)
        // The offset runs from the current clock time to the adjusted BioTime, so it includes the
        // manual shift.
        return BioTimeComputation(bioTime = bioTime, offsetMinutes = TimeUtils.minutesBetween(now.toLocalTime(), bioTime), confidence = confidence, explanation = explanation.take(5))
    }
}
