/*
 * Picks a mental-exercise window type from the mind-state label, biological hour, circadian phase,
 * sleep pressure and mood and CRS scores. From that type it derives a practice plan, a clamped
 * confidence and a readiness window. The recoverySensitive flag runs through every step. It
 * demotes RECEPTIVE to GENTLE_RESET and picks body scan for GENTLE_RESET. It shortens sessions to
 * 2–6 minutes, forces RECOVERY_GENTLE status and takes 4 from confidence. The helpers are pure
 * functions of their arguments, and all of them see the type as it stands after the demotion.
 */
package com.garverex.app.domain.usecase

import com.garverex.app.domain.model.CircadianPhase
import com.garverex.app.domain.model.MentalExerciseGuidance
import com.garverex.app.domain.model.MentalExercisePractice
import com.garverex.app.domain.model.MentalExerciseReadinessStatus
import com.garverex.app.domain.model.MentalExerciseReadinessWindow
import com.garverex.app.domain.model.MentalExerciseWindowType
import com.garverex.app.domain.model.MindStateEstimate
import com.garverex.app.domain.model.MindStateLabel
import java.time.LocalTime
import kotlin.ranges.coerceIn

class SuggestMentalExerciseGuidanceUseCase {
    /**
     * The order of the when branches sets precedence: label rules first, then clock and phase,
     * then the score-based receptive test. SETTLED at hour 20 misses its 8–18 range and becomes
     * WIND_DOWN through the 19–21 rule, unless the phase is NIGHT_RECOVERY.
     */
    operator fun invoke(
        bioTime: LocalTime,
        phase: CircadianPhase,
        moodEnergy: Int,
        moodStability: Int,
        crsScore: Int,
        dataQualityScore: Int,
        sleepPressureLabel: String,
        mindStateEstimate: MindStateEstimate,
        recoverySensitive: Boolean = false,
    ): MentalExerciseGuidance {
        val hour = bioTime.hour
        // Only these exact, case-sensitive labels count as high pressure; any other string does
        // not.
        val highSleepPressure = sleepPressureLabel == "High" || sleepPressureLabel == "Rising"
        val windowType = when {
            mindStateEstimate.label == MindStateLabel.SLEEP_READY -> MentalExerciseWindowType.SLEEP_PREP
            mindStateEstimate.label == MindStateLabel.SETTLED && hour in 8..18 -> MentalExerciseWindowType.RECEPTIVE
            mindStateEstimate.label == MindStateLabel.TRANSITION && hour >= 17 -> MentalExerciseWindowType.WIND_DOWN
            mindStateEstimate.label == MindStateLabel.ACTIVATED -> MentalExerciseWindowType.GENTLE_RESET
            phase == CircadianPhase.NIGHT_RECOVERY || hour >= 22 || hour < 5 -> MentalExerciseWindowType.SLEEP_PREP
            // && binds tighter than ||, so high sleep pressure alone leads to WIND_DOWN only from
            // hour 18.
            phase == CircadianPhase.EVENING_UNWIND || hour in 19..21 || highSleepPressure && hour >= 18 -> MentalExerciseWindowType.WIND_DOWN
            // All four conditions must hold; mood energy 80 at hour 10 with a non-matching label
            // falls through to GENTLE_RESET.
            moodEnergy in 44..76 && moodStability >= 50 && crsScore >= 54 && hour in 9..16 -> MentalExerciseWindowType.RECEPTIVE
            else -> MentalExerciseWindowType.GENTLE_RESET
        }.let { guarded ->
            if (recoverySensitive && guarded == MentalExerciseWindowType.RECEPTIVE) {
                // The demotion runs after every rule, so a RECEPTIVE from either the SETTLED label
                // or the score route is caught.
                MentalExerciseWindowType.GENTLE_RESET
            } else {
                guarded
            }
        }
        val practicePlan = practicePlan(windowType, moodEnergy, moodStability, recoverySensitive)
        return MentalExerciseGuidance(
            type = windowType,
            confidence = confidence(
                windowType = windowType,
                dataQualityScore = dataQualityScore,
                moodStability = moodStability,
                crsScore = crsScore,
                mindStateConfidence = mindStateEstimate.confidence,
                recoverySensitive = recoverySensitive,
            ),
            primaryPractice = practicePlan.primary,
            supportingPractices = practicePlan.supporting,
            mindStateEstimate = mindStateEstimate,
            readinessWindow = readinessWindow(bioTime, windowType, recoverySensitive),
        )
    }

    /**
     * RECEPTIVE leads with hypnosis only when energy is at least 62 and stability at least 60;
     * energy 65 with stability 55 gives meditation.
     */
    private fun practicePlan(
        windowType: MentalExerciseWindowType,
        moodEnergy: Int,
        moodStability: Int,
        recoverySensitive: Boolean,
    ): PracticePlan = when (windowType) {
        MentalExerciseWindowType.RECEPTIVE -> if (moodEnergy >= 62 && moodStability >= 60) {
            PracticePlan(
                primary = MentalExercisePractice.HYPNOSIS,
                supporting = listOf(MentalExercisePractice.GUIDED_IMAGERY, MentalExercisePractice.MENTAL_REHEARSAL),
            )
        } else {
            PracticePlan(
                primary = MentalExercisePractice.MEDITATION,
                supporting = listOf(MentalExercisePractice.HYPNOSIS, MentalExercisePractice.BREATHWORK),
            )
        }
        // Because recovery-sensitive calls never reach RECEPTIVE, this branch is the flag's only
        // effect on the plan. WIND_DOWN and SLEEP_PREP plans ignore it.
        MentalExerciseWindowType.GENTLE_RESET -> if (recoverySensitive) {
            PracticePlan(
                primary = MentalExercisePractice.BODY_SCAN,
                supporting = listOf(MentalExercisePractice.BREATHWORK, MentalExercisePractice.MEDITATION),
            )
        } else {
            // Stability below 45 swaps the lead practice from meditation to breathwork.
            PracticePlan(
                primary = if (moodStability < 45) MentalExercisePractice.BREATHWORK else MentalExercisePractice.MEDITATION,
                supporting = listOf(MentalExercisePractice.BODY_SCAN, MentalExercisePractice.GUIDED_IMAGERY),
            )
        }
        MentalExerciseWindowType.WIND_DOWN -> PracticePlan(
            primary = MentalExercisePractice.HYPNOSIS,
            supporting = listOf(MentalExercisePractice.BODY_SCAN, MentalExercisePractice.MEDITATION),
        )
        MentalExerciseWindowType.SLEEP_PREP -> PracticePlan(
            primary = MentalExercisePractice.BODY_SCAN,
            supporting = listOf(MentalExercisePractice.HYPNOSIS, MentalExercisePractice.BREATHWORK),
        )
    }

    private fun readinessWindow(
        bioTime: LocalTime,
        windowType: MentalExerciseWindowType,
        recoverySensitive: Boolean,
    ): MentalExerciseReadinessWindow {
        val lengthRange = sessionLengthRange(windowType, recoverySensitive)
        val betterStart = nextBetterWindowStart(bioTime)
        val status = when {
            recoverySensitive -> MentalExerciseReadinessStatus.RECOVERY_GENTLE
            // Only a non-sensitive GENTLE_RESET gets past here. It becomes NEXT_BETTER before bio
            // hour 22 and BRIEF_NOW at hours 22–23, where no better start exists.
            windowType == MentalExerciseWindowType.RECEPTIVE || windowType == MentalExerciseWindowType.WIND_DOWN -> MentalExerciseReadinessStatus.READY_NOW
            windowType == MentalExerciseWindowType.SLEEP_PREP -> MentalExerciseReadinessStatus.SLEEP_PREP_NOW
            betterStart != null -> MentalExerciseReadinessStatus.NEXT_BETTER
            else -> MentalExerciseReadinessStatus.BRIEF_NOW
        }
        // A next-better time is exposed only for NEXT_BETTER; every other status leaves both
        // next-better fields null.
        val nextBetterStart = if (status == MentalExerciseReadinessStatus.NEXT_BETTER) betterStart else null
        val sessionStart = bioTime
        // The current window runs from now to the longest session length: RECEPTIVE at 10:00 ends
        // 10:20. LocalTime wraps, so SLEEP_PREP at 23:55 ends 00:07.
        val sessionEnd = bioTime.plusMinutes(lengthRange.second.toLong())
        // The next-better window always spans 75 minutes from its start.
        val nextBetterEnd = nextBetterStart?.plusMinutes(75L)
        return MentalExerciseReadinessWindow(
            status = status,
            currentStart = sessionStart,
            currentEnd = sessionEnd,
            nextBetterStart = nextBetterStart,
            nextBetterEnd = nextBetterEnd,
            sessionLengthMinMinutes = lengthRange.first,
            sessionLengthMaxMinutes = lengthRange.second,
            recoverySensitive = recoverySensitive,
        )
    }

    private fun sessionLengthRange(
        windowType: MentalExerciseWindowType,
        recoverySensitive: Boolean,
    ): Pair<Int, Int> = when {
        // Recovery sensitivity overrides every type. The fallback covers SLEEP_PREP, the one type
        // not listed.
        recoverySensitive -> 2 to 6
        windowType == MentalExerciseWindowType.RECEPTIVE -> 10 to 20
        windowType == MentalExerciseWindowType.GENTLE_RESET -> 2 to 5
        windowType == MentalExerciseWindowType.WIND_DOWN -> 8 to 15
        else -> 5 to 12
    }

    /**
     * Fixed clock targets by hour: 14:xx maps to 19:00, and hours 22 and 23 yield null.
     */
    private fun nextBetterWindowStart(bioTime: LocalTime): LocalTime? {
        val hour = bioTime.hour
        return when {
            hour in 0..7 -> LocalTime.of(10, 0)
            hour in 8..16 -> LocalTime.of(19, 0)
            hour in 17..21 -> LocalTime.of(21, 30)
            else -> null
        }
    }

    /**
     * RECEPTIVE with quality 90, mind-state confidence 70, stability 62 and CRS 60 gives
     * 42+30+14+3+2 = 91. Kotlin integer division truncates toward zero, so stability 45 adds -1,
     * not -2.
     */
    private fun confidence(
        windowType: MentalExerciseWindowType,
        dataQualityScore: Int,
        moodStability: Int,
        crsScore: Int,
        mindStateConfidence: Int,
        recoverySensitive: Boolean,
    ): Int {
        val base = when (windowType) {
            MentalExerciseWindowType.RECEPTIVE -> 42
            MentalExerciseWindowType.GENTLE_RESET -> 40
            MentalExerciseWindowType.WIND_DOWN -> 48
            MentalExerciseWindowType.SLEEP_PREP -> 50
        }
        val recoveryPenalty = if (recoverySensitive) -4 else 0
        return (base + dataQualityScore / 3 + mindStateConfidence / 5 + (moodStability - 50) / 4 + (crsScore - 50) / 5 + recoveryPenalty)
            .coerceIn(35, 92)
    }

    /**
     * A private holder that lets practicePlan return the lead practice and its supporting list
     * together.
     */
    private data class PracticePlan(
        val primary: MentalExercisePractice,
        val supporting: List<MentalExercisePractice>,
    )
}
