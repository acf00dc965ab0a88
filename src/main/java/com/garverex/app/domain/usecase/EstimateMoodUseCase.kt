/*
 * Combines a rhythm score, phase offset, current phase and eleven optional inputs into a
 * MoodEstimate. Each missing optional input becomes a neutral 50, so with little data the three
 * weighted scores (valence, energy, stability) sit near the middle. Ordered rules turn those
 * scores into a label, and the number of supplied inputs sets a data quality figure.
 */
package com.garverex.app.domain.usecase

import com.garverex.app.domain.model.CircadianPhase
import com.garverex.app.domain.model.MoodEstimate
import com.garverex.app.domain.model.MoodLabel
import com.garverex.app.util.MathUtils
import kotlin.math.abs
import kotlin.math.roundToInt

class EstimateMoodUseCase {
    operator fun invoke(
        crsScore: Int,
        bioTimeOffsetMinutes: Int,
        sleepDurationHours: Double?,
        sleepRegularityScore: Double?,
        currentPhase: CircadianPhase,
        fatigue: Int?,
        stress: Int?,
        calmTension: Int?,
        mentalClarity: Int?,
        currentMood: Int?,
        lightExposureScore: Double?,
        activityTimingScore: Double?,
        hrvScore: Double?,
        sevenDayStability: Double?
    ): MoodEstimate {
        // An offset of three hours or more in either direction gives no bonus. Integer division
        // means a 90-minute offset gives 100 - 9000/180 = 50, while a 1-minute offset still gives
        // 100.
        val alignedPhaseOffset = abs(bioTimeOffsetMinutes).coerceAtMost(180)
        val alignmentBonus = 100 - ((alignedPhaseOffset * 100) / 180)
        val stressFactor = stress ?: 50
        val fatigueFactor = fatigue ?: 50
        val calmFactor = 100 - (calmTension ?: 50)
        val clarityFactor = mentalClarity ?: 50
        val currentMoodFactor = currentMood ?: 50
        // The ranges are inclusive and checked in order, so 7.5 hours gives 78, 6.5 or 10.0 gives
        // 58, and 5.0 gives 35.
        val sleepDurationFactor = when {
            sleepDurationHours == null -> 50
            sleepDurationHours in 7.0..9.0 -> 78
            sleepDurationHours in 6.0..10.0 -> 58
            else -> 35
        }

        val lightFactor = (lightExposureScore ?: 50.0).roundToInt()
        val activityFactor = (activityTimingScore ?: 50.0).roundToInt()
        val hrvFactor = (hrvScore ?: 50.0).roundToInt()
        val stabilityFactor = (sevenDayStability ?: 50.0).roundToInt()
        val regularityFactor = (sleepRegularityScore ?: 50.0).roundToInt()

        val phaseEnergyAdjustment = when (currentPhase) {
            CircadianPhase.MORNING_ACTIVATION -> 4
            CircadianPhase.DAY_FOCUS -> 8
            CircadianPhase.EVENING_UNWIND -> -2
            CircadianPhase.LATE_ACTIVE -> -8
            CircadianPhase.NIGHT_RECOVERY -> -12
        }

        // The positive weights sum to 1.0 and stress subtracts a further tenth. With every factor
        // at 50 and zero offset (alignment 100), the result is exactly 50.
        val valence = MathUtils.clamp(
            ((currentMoodFactor * 0.22) + (crsScore * 0.20) + (calmFactor * 0.18) + (clarityFactor * 0.14) + (alignmentBonus * 0.10) + (lightFactor * 0.08) + (activityFactor * 0.05) + (hrvFactor * 0.03) - (stressFactor * 0.10)).roundToInt(),
            0,
            100
        )
        // The weights sum to 0.95, so all factors at 50 give 47.5 before the phase term. In
        // DAY_FOCUS that becomes 55.5, which roundToInt takes to 56.
        val energy = MathUtils.clamp(
            ((sleepDurationFactor * 0.18) + (crsScore * 0.18) + ((100 - fatigueFactor) * 0.22) + (lightFactor * 0.10) + (activityFactor * 0.10) + (hrvFactor * 0.05) + (clarityFactor * 0.07) + (currentMoodFactor * 0.05) + phaseEnergyAdjustment).roundToInt(),
            0,
            100
        )
        val stability = MathUtils.clamp(
            ((regularityFactor * 0.27) + (stabilityFactor * 0.24) + (crsScore * 0.18) + (alignmentBonus * 0.12) + (hrvFactor * 0.10) + (calmFactor * 0.09)).roundToInt(),
            0,
            100
        )
        // crsScore and the offset are always present and are not counted. Only the eleven nullable
        // inputs count, so quality runs from 28 with none supplied up to 94 with all.
        val suppliedInputCount = listOf(
            sleepDurationHours,
            sleepRegularityScore,
            fatigue?.toDouble(),
            stress?.toDouble(),
            calmTension?.toDouble(),
            mentalClarity?.toDouble(),
            currentMood?.toDouble(),
            lightExposureScore,
            activityTimingScore,
            hrvScore,
            sevenDayStability
        ).count { it != null }
        val dataQuality = MathUtils.clamp(28 + (suppliedInputCount * 6), 20, 96)

        // The first matching rule wins. Energy 30 with valence 50 reads FLAT, and stress 80 with
        // valence 40 and energy 46 reads TENSE before OVERLOADED is tried.
        val label = when {
            energy < 35 && valence < 40 && stability < 45 -> MoodLabel.DRAINED
            energy < 40 && valence in 40..60 -> MoodLabel.FLAT
            stressFactor > 70 && valence < 45 && energy > 45 -> MoodLabel.TENSE
            stressFactor > 75 && energy < 50 -> MoodLabel.OVERLOADED
            energy >= 65 && valence >= 70 -> MoodLabel.FOCUSED
            valence >= 62 && stability >= 65 && energy in 40..60 -> MoodLabel.CALM
            valence >= 55 && energy < 48 -> MoodLabel.RESTORATIVE
            else -> MoodLabel.BALANCED
        }

        // One rhythm note is always added, so up to five notes can apply. When all five do,
        // take(4) drops the irregular-sleep note because it comes last.
        val notes = buildList {
            if (crsScore >= 65) add("Rhythm support is helping today's mood estimate.")
            else add("Rhythm strain is softening today's mood estimate.")
            if (fatigueFactor > 60) add("Fatigue appears to be lowering energy.")
            if (stressFactor > 60) add("Stress is contributing tension to the estimate.")
            if (clarityFactor >= 65) add("Mental clarity is supporting steadier focus.")
            if (regularityFactor < 50) add("Irregular sleep timing is reducing stability.")
        }.take(4)

        return MoodEstimate(label, valence, energy, stability, dataQuality, notes)
    }
}
