/*
 * Learns per-user weights for four rhythm signals by moving stored weights a step toward a target
 * built from one day's normalised input. invoke first checks the date, data quality and how many
 * input fields are present, then gets per-signal scores from PatentRhythmMath.components. It turns
 * each score into a target with targetWeight, floors and normalises that target, then blends the
 * current weights toward it. SignalReliability both gates the update and scales each signal's
 * target, so missing fields lower that signal's pull.
 */
package com.garverex.app.domain.usecase

import com.garverex.app.domain.model.AdaptiveCrsWeights
import com.garverex.app.domain.model.NormalisedRhythmInput
import com.garverex.app.util.PatentRhythmMath
import java.time.LocalDate
import kotlin.math.abs

class UpdateAdaptiveCrsWeightsUseCase {
    /**
     * Returns null when nothing should be stored; otherwise a new weight set with sampleCount
     * advanced and lastUpdatedEpochDay set to date.
     */
    operator fun invoke(
        currentWeights: AdaptiveCrsWeights,
        normalisedRhythmInput: NormalisedRhythmInput,
        bioTimeOffsetMinutes: Int,
        dataQualityScore: Int,
        date: LocalDate,
    ): AdaptiveCrsWeights? {
        val epochDay = date.toEpochDay()
        // At most one update per calendar day: a second call for the same date returns null, so
        // repeated calls on one day never compound the blend.
        if (currentWeights.lastUpdatedEpochDay == epochDay) return null
        if (dataQualityScore < MIN_DATA_QUALITY_FOR_LEARNING) return null

        val reliability = SignalReliability.from(normalisedRhythmInput)
        // Total reliability runs from 0 to 4, so this needs about one signal's worth of fields:
        // full sleep data alone (1.0) passes, but sleep at 0.65 with nothing else fails.
        if (reliability.total < MIN_SIGNAL_RELIABILITY_FOR_LEARNING) return null

        val components = PatentRhythmMath.components(
            sleepMidpoint = normalisedRhythmInput.sleepMidpoint,
            sleepRegularityScore = normalisedRhythmInput.sleepRegularityScore,
            sleepDurationHours = normalisedRhythmInput.sleepDurationHours,
            lightExposureScore = normalisedRhythmInput.lightExposureScore,
            morningLightExposureScore = normalisedRhythmInput.morningLightExposureScore,
            eveningLightExposureScore = normalisedRhythmInput.eveningLightExposureScore,
            activityTimingScore = normalisedRhythmInput.activityTimingScore,
            stepsCount = normalisedRhythmInput.stepsCount,
            activityMinutes = normalisedRhythmInput.activityMinutes,
            hrvScore = normalisedRhythmInput.hrvScore,
            dayHrvScore = normalisedRhythmInput.dayHrvScore,
            nightHrvScore = normalisedRhythmInput.nightHrvScore,
            restingHeartRateScore = normalisedRhythmInput.restingHeartRateScore,
            bioTimeOffsetMinutes = bioTimeOffsetMinutes,
        )

        // Maps the absolute offset onto 1..0, capped at 180 minutes: 0 min gives 1.0, 90 min gives
        // 0.5, and 180 or more gives 0.
        val offsetAlignment = (1.0 - (abs(bioTimeOffsetMinutes).coerceAtMost(180) / 180.0))
        // Keeps the multiplier in 0.85–1.0, e.g. alignment 0.5 gives 0.925, so even a large offset
        // damps each target by at most 15%.
        val alignmentMultiplier = 0.85 + (offsetAlignment * 0.15)

        // The floor is applied before normalised(), so no raw target drops below 0.08 even when a
        // signal's fields are all null and its reliability is 0.
        val target = withWeightFloor(
            AdaptiveCrsWeights(
                sleepTiming = targetWeight(reliability.sleepTiming, components.sleepTiming, alignmentMultiplier),
                activity = targetWeight(reliability.activity, components.activity, alignmentMultiplier),
                hrv = targetWeight(reliability.hrv, components.hrv, alignmentMultiplier),
                lightExposure = targetWeight(reliability.lightExposure, components.lightExposure, alignmentMultiplier),
            ),
        ).normalised()

        // Learns faster (0.10) for the first 7 samples, then 0.04 for every later one.
        val learningRate = if (currentWeights.sampleCount < EARLY_SAMPLE_COUNT) 0.10 else 0.04
        val current = currentWeights.normalised()
        return AdaptiveCrsWeights(
            sleepTiming = blend(current.sleepTiming, target.sleepTiming, learningRate),
            activity = blend(current.activity, target.activity, learningRate),
            hrv = blend(current.hrv, target.hrv, learningRate),
            lightExposure = blend(current.lightExposure, target.lightExposure, learningRate),
            sampleCount = (currentWeights.sampleCount + 1).coerceAtMost(MAX_SAMPLE_COUNT),
            lastUpdatedEpochDay = epochDay,
        ).normalised()
    }

    /**
     * Clamps the score to 0–100 and maps it to 0.55–1.0, then scales by reliability and alignment:
     * reliability 1.0, score 60 and multiplier 0.925 give 0.82 × 0.925 ≈ 0.759.
     */
    private fun targetWeight(
        reliability: Double,
        componentScore: Double,
        alignmentMultiplier: Double,
    ): Double = reliability * (0.55 + (componentScore.coerceIn(0.0, 100.0) / 100.0 * 0.45)) * alignmentMultiplier

    private fun withWeightFloor(weights: AdaptiveCrsWeights): AdaptiveCrsWeights =
        weights.copy(
            sleepTiming = weights.sleepTiming.coerceAtLeast(MIN_TARGET_WEIGHT),
            activity = weights.activity.coerceAtLeast(MIN_TARGET_WEIGHT),
            hrv = weights.hrv.coerceAtLeast(MIN_TARGET_WEIGHT),
            lightExposure = weights.lightExposure.coerceAtLeast(MIN_TARGET_WEIGHT),
        )

    /**
     * Linear step toward the target: current 0.25, target 0.35 and rate 0.10 give 0.26.
     */
    private fun blend(current: Double, target: Double, rate: Double): Double = current * (1.0 - rate) + target * rate

    private data class SignalReliability(
        val sleepTiming: Double,
        val activity: Double,
        val hrv: Double,
        val lightExposure: Double,
    ) {
        /**
         * Sum of the four shares, 0–4, compared with MIN_SIGNAL_RELIABILITY_FOR_LEARNING.
         */
        val total: Double = sleepTiming + activity + hrv + lightExposure

        companion object {
            /**
             * The field weights in each group add up to 1.0, so a signal with every field present
             * scores 1.0.
             */
            fun from(input: NormalisedRhythmInput): SignalReliability = SignalReliability(
                sleepTiming = weightedPresence(
                    input.sleepMidpoint to 0.40,
                    input.sleepRegularityScore to 0.35,
                    input.sleepDurationHours to 0.25,
                ),
                activity = weightedPresence(
                    input.activityTimingScore to 0.50,
                    input.stepsCount to 0.25,
                    input.activityMinutes to 0.25,
                ),
                hrv = weightedPresence(
                    input.hrvScore to 0.45,
                    input.dayHrvScore to 0.20,
                    input.nightHrvScore to 0.20,
                    input.restingHeartRateScore to 0.15,
                ),
                lightExposure = weightedPresence(
                    input.lightExposureScore to 0.40,
                    input.morningLightExposureScore to 0.35,
                    input.eveningLightExposureScore to 0.25,
                ),
            )

            /**
             * Only null-ness counts, not the value, so a zero still counts as present; sleep with
             * midpoint and duration but no regularity gives 0.40 + 0.25 = 0.65.
             */
            private fun weightedPresence(vararg values: Pair<Any?, Double>): Double =
                values.sumOf { (value, weight) -> if (value == null) 0.0 else weight }.coerceIn(0.0, 1.0)
        }
    }

    private companion object {
        const val MIN_DATA_QUALITY_FOR_LEARNING = 45
        const val MIN_SIGNAL_RELIABILITY_FOR_LEARNING = 1.0
        const val MIN_TARGET_WEIGHT = 0.08
        const val EARLY_SAMPLE_COUNT = 7
        const val MAX_SAMPLE_COUNT = 3650
    }
}
