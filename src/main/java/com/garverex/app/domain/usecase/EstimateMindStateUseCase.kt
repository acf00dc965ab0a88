/*
 * Estimates a current mind state from normalised body signals, a mood estimate, the circadian
 * phase and a sleep pressure label. Missing signals fall back to a neutral 50. The phase and the
 * label become fixed scores, and four weighted likelihoods are built for the settled, activated,
 * transition and sleep-ready states. Ordered threshold rules turn those likelihoods into one
 * label, and buildExplanation keeps at most three sentences. Confidence comes from data quality,
 * mood confidence and the count of present signals, reduced when light coverage is weak.
 */
package com.garverex.app.domain.usecase

import com.garverex.app.domain.model.CircadianPhase
import com.garverex.app.domain.model.MindStateEstimate
import com.garverex.app.domain.model.MindStateLabel
import com.garverex.app.domain.model.MoodEstimate
import com.garverex.app.domain.model.NormalisedRhythmInput
import kotlin.math.roundToInt

class EstimateMindStateUseCase {
    operator fun invoke(
        normalisedRhythmInput: NormalisedRhythmInput,
        moodEstimate: MoodEstimate,
        phase: CircadianPhase,
        sleepPressureLabel: String,
        dataQualityScore: Int,
    ): MindStateEstimate {
        // Averages only the HRV values that exist, so a lone night value of 70 gives 70, and with
        // none the value falls back to 50.
        val cardiacRecovery =
            averagePresent(
                normalisedRhythmInput.hrvScore,
                normalisedRhythmInput.dayHrvScore,
                normalisedRhythmInput.nightHrvScore,
            ) ?: 50.0
        val restingHeartRate = normalisedRhythmInput.restingHeartRateScore ?: 50.0
        val activity = normalisedRhythmInput.activityTimingScore ?: 50.0
        // Sleep duration keeps its null so that sleepDebtScore applies its own neutral value.
        val sleepDurationHours = normalisedRhythmInput.sleepDurationHours
        val sleepRegularity = normalisedRhythmInput.sleepRegularityScore ?: 50.0
        val lightExposure = normalisedRhythmInput.lightExposureScore ?: 50.0
        val lightConfidence = normalisedRhythmInput.lightExposureConfidenceScore

        val sleepPressureScore = sleepPressureScore(sleepPressureLabel)
        val restfulnessScore = phaseRestfulnessScore(phase)
        val activationScore = phaseActivationScore(phase)
        val sleepDebtScore = sleepDebtScore(sleepDurationHours)
        val quietness = (100.0 - activity).coerceIn(0.0, 100.0)
        // Balance is 100 when mood energy is 48 and drops one point per point away, so energy 80
        // gives 68.
        val balance = (100.0 - kotlin.math.abs(moodEstimate.energy - 48)).coerceIn(0.0, 100.0)

        // The weights of each of the four likelihoods add up to 1.00, so inputs from 0 to 100 give
        // a result in that range. roundToInt and coerceIn make the result an integer within it.
        val settledScore = (
            cardiacRecovery * 0.24 +
                restingHeartRate * 0.16 +
                moodEstimate.stability * 0.20 +
                balance * 0.14 +
                restfulnessScore * 0.14 +
                sleepRegularity * 0.08 +
                lightExposure * 0.04
            ).roundToInt().coerceIn(0, 100)

        val activatedScore = (
            moodEstimate.energy * 0.30 +
                (100.0 - cardiacRecovery) * 0.18 +
                (100.0 - restingHeartRate) * 0.14 +
                activity * 0.14 +
                activationScore * 0.14 +
                (100.0 - moodEstimate.stability) * 0.10
            ).roundToInt().coerceIn(0, 100)

        val transitionScore = (
            sleepPressureScore * 0.26 +
                restfulnessScore * 0.22 +
                quietness * 0.16 +
                (100.0 - moodEstimate.energy).coerceIn(0.0, 100.0) * 0.16 +
                cardiacRecovery * 0.12 +
                sleepDebtScore * 0.08
            ).roundToInt().coerceIn(0, 100)

        val sleepReadyScore = (
            sleepPressureScore * 0.34 +
                restfulnessScore * 0.24 +
                sleepDebtScore * 0.16 +
                quietness * 0.12 +
                (100.0 - moodEstimate.energy).coerceIn(0.0, 100.0) * 0.10 +
                (100.0 - lightExposure).coerceIn(0.0, 100.0) * 0.04
            ).roundToInt().coerceIn(0, 100)

        // The rules are tried in order and the first match wins, so a state that meets the
        // sleep-ready thresholds is SLEEP_READY even when activation is high. Example: activated
        // 70 against settled 58 clears the 10-point margin.
        val label =
            when {
                sleepReadyScore >= 70 && transitionScore >= 58 -> MindStateLabel.SLEEP_READY
                activatedScore >= 65 && activatedScore >= settledScore + 10 -> MindStateLabel.ACTIVATED
                transitionScore >= 62 && sleepReadyScore >= 52 -> MindStateLabel.TRANSITION
                settledScore >= 62 && activatedScore <= 58 -> MindStateLabel.SETTLED
                else -> MindStateLabel.MIXED
            }

        val drivers = buildExplanation(
            label = label,
            cardiacRecovery = cardiacRecovery,
            activity = activity,
            sleepPressureScore = sleepPressureScore,
            steadiness = moodEstimate.stability.toDouble(),
            lightConfidence = lightConfidence,
        )
        // Light exposure only counts as a present signal when its coverage confidence is adequate.
        val confidence =
            (
                24 +
                    dataQualityScore / 3 +
                    moodEstimate.confidence / 5 +
                    (
                        listOf(
                            normalisedRhythmInput.hrvScore,
                            normalisedRhythmInput.dayHrvScore,
                            normalisedRhythmInput.nightHrvScore,
                            normalisedRhythmInput.restingHeartRateScore,
                            normalisedRhythmInput.activityTimingScore,
                            normalisedRhythmInput.sleepDurationHours,
                            normalisedRhythmInput.sleepRegularityScore,
                            normalisedRhythmInput.lightExposureScore?.takeIf {
                                // A null confidence still lets the light score count, and only a
                                // known confidence below 35 removes it.
                                lightConfidence == null || lightConfidence >= 35.0
                            },
                        ).count { it != null } + 3
                        ) * 4
                ).coerceIn(25, 92)
        // The penalty is subtracted after the 25 to 92 cap, and the result is capped again.
        // Example: data quality 60 (20), mood confidence 50 (10) and eight present signals
        // ((8+3)×4 = 44) give 98, which is capped to 92. A light confidence of 50 then leaves 87.
        val lightConfidencePenalty = when {
            normalisedRhythmInput.lightExposureScore == null -> 0
            lightConfidence == null -> 2
            lightConfidence < 35.0 -> 10
            lightConfidence < 60.0 -> 5
            else -> 0
        }

        return MindStateEstimate(
            label = label,
            relaxationLikelihood = settledScore,
            arousalLikelihood = activatedScore,
            transitionLikelihood = transitionScore,
            sleepLikelihood = sleepReadyScore,
            confidence = (confidence - lightConfidencePenalty).coerceIn(25, 92),
            explanation = drivers,
        )
    }

    /**
     * Returns null instead of an average when nothing is present, so the caller chooses the
     * fallback.
     */
    private fun averagePresent(vararg values: Double?): Double? =
        values.filterNotNull().takeIf { it.isNotEmpty() }?.average()

    /**
     * Only exact, case-sensitive matches score differently, and any other label scores 48.
     */
    private fun sleepPressureScore(label: String): Double =
        when (label) {
            "High" -> 88.0
            "Rising" -> 68.0
            "Low" -> 28.0
            else -> 48.0
        }

    /**
     * The when has no else and covers every phase, so adding a CircadianPhase value fails to
     * compile until both phase scorers handle it.
     */
    private fun phaseRestfulnessScore(phase: CircadianPhase): Double =
        when (phase) {
            CircadianPhase.NIGHT_RECOVERY -> 90.0
            CircadianPhase.EVENING_UNWIND -> 74.0
            CircadianPhase.LATE_ACTIVE -> 48.0
            CircadianPhase.MORNING_ACTIVATION -> 42.0
            CircadianPhase.DAY_FOCUS -> 36.0
        }

    private fun phaseActivationScore(phase: CircadianPhase): Double =
        when (phase) {
            CircadianPhase.DAY_FOCUS -> 82.0
            CircadianPhase.MORNING_ACTIVATION -> 68.0
            CircadianPhase.LATE_ACTIVE -> 58.0
            CircadianPhase.EVENING_UNWIND -> 34.0
            CircadianPhase.NIGHT_RECOVERY -> 18.0
        }

    /**
     * Shorter sleep means more debt: 6.0 hours scores 70, 7.5 hours scores 35 and 9.5 hours scores
     * 58, while exactly 9.0 still scores 35.
     */
    private fun sleepDebtScore(sleepDurationHours: Double?): Double =
        when {
            sleepDurationHours == null -> 50.0
            sleepDurationHours < 5.8 -> 88.0
            sleepDurationHours < 6.6 -> 70.0
            sleepDurationHours <= 9.0 -> 35.0
            else -> 58.0
        }

    private fun buildExplanation(
        label: MindStateLabel,
        cardiacRecovery: Double,
        activity: Double,
        sleepPressureScore: Double,
        steadiness: Double,
        lightConfidence: Double?,
    ): List<String> {
        val drivers = mutableListOf<String>()
        // The label sentence always comes first, so at most two of the checks below survive
        // take(3), kept in the order they are checked.
        drivers += when (label) {
            MindStateLabel.SETTLED -> "Body and rhythm markers look more settled than activated."
            MindStateLabel.ACTIVATED -> "Body and rhythm markers look more activated right now."
            MindStateLabel.TRANSITION -> "Signals look closer to a transition or drifting state."
            MindStateLabel.SLEEP_READY -> "Signals look more sleep-ready than performance-ready."
            MindStateLabel.MIXED -> "Signals are mixed, so GarveRex keeps this estimate gentle."
        }
        // A cardiac recovery that fell back to 50 never reaches 60, so this line needs real HRV
        // data.
        if (cardiacRecovery >= 60) {
            drivers += "Recovery markers are supporting calm."
        }
        if (activity <= 42) {
            drivers += "Movement is quieter, which can support settling."
        }
        if (sleepPressureScore >= 65) {
            drivers += "Sleep pressure is adding a drowsier pull."
        }
        // Only a known light confidence below 60 adds this line.
        if (lightConfidence != null && lightConfidence < 60.0) {
            drivers += "Light exposure is treated cautiously because coverage is incomplete."
        }
        if (steadiness < 45) {
            drivers += "Lower steadiness keeps confidence more cautious."
        }
        return drivers.take(3)
    }
}
