/*
 * Picks a guidance type from the biological clock hour and circadian phase, then chooses a primary
 * task and supporting tasks, a fixed message and a confidence score. invoke checks ordered rules
 * where the first match wins, so night and evening hours give REST regardless of energy. taskPlan
 * then refines the task choice from energy, CRS score and hour for the chosen type. Confidence
 * rises with data quality, and for FOCUS also with the CRS score.
 */
package com.garverex.app.domain.usecase

import com.garverex.app.domain.model.Chronotype
import com.garverex.app.domain.model.CircadianPhase
import com.garverex.app.domain.model.CurrentActivityGuidance
import com.garverex.app.domain.model.CurrentActivityGuidanceType
import com.garverex.app.domain.model.CurrentActivityTask
import java.time.LocalTime

class SuggestCurrentActivityGuidanceUseCase {

    operator fun invoke(
        bioTime: LocalTime,
        phase: CircadianPhase,
        chronotype: Chronotype,
        moodEnergy: Int,
        crsScore: Int,
        dataQualityScore: Int,
    ): CurrentActivityGuidance {
        val hour = bioTime.hour
        val guidanceType = when {
            // Rules are tried in order: the night phase or any hour from 21 through 4 wins first,
            // so a LATE_ACTIVE evening chronotype at 22:00 still gets REST, not FOCUS.
            phase == CircadianPhase.NIGHT_RECOVERY || hour >= 21 || hour < 5 -> CurrentActivityGuidanceType.REST
            phase == CircadianPhase.EVENING_UNWIND || hour in 19..20 -> CurrentActivityGuidanceType.REST
            // DAY_FOCUS always gives FOCUS at hours 9..12, but at 13..15 only with energy of at
            // least 48; otherwise it falls through to later rules.
            phase == CircadianPhase.DAY_FOCUS && hour in 9..12 -> CurrentActivityGuidanceType.FOCUS
            phase == CircadianPhase.DAY_FOCUS && hour in 13..15 && moodEnergy >= 48 -> CurrentActivityGuidanceType.FOCUS
            // Because of the "or", hours 6..8 give LIGHT_ACTIVITY in any phase not caught above,
            // and MORNING_ACTIVATION gives it at any remaining hour.
            phase == CircadianPhase.MORNING_ACTIVATION || hour in 6..8 -> CurrentActivityGuidanceType.LIGHT_ACTIVITY
            phase == CircadianPhase.LATE_ACTIVE && chronotype == Chronotype.EVENING && moodEnergy >= 60 -> CurrentActivityGuidanceType.FOCUS
            // Hour 16 also matches the next rule, so low energy or a CRS below 55 at 16 gives
            // RESET first. Unmatched cases fall to RESET, for example hour 10 in LATE_ACTIVE with
            // an intermediate chronotype.
            hour in 13..16 && (moodEnergy < 45 || crsScore < 55) -> CurrentActivityGuidanceType.RESET
            hour in 16..18 -> CurrentActivityGuidanceType.LIGHT_ACTIVITY
            else -> CurrentActivityGuidanceType.RESET
        }
        val plan = taskPlan(
            type = guidanceType,
            phase = phase,
            chronotype = chronotype,
            moodEnergy = moodEnergy,
            crsScore = crsScore,
            hour = hour,
        )

        val supportMessage = when (guidanceType) {
            CurrentActivityGuidanceType.FOCUS -> "This BioTime window looks better suited to mentally demanding work or deeper concentration."
            CurrentActivityGuidanceType.LIGHT_ACTIVITY -> "A steady pace, movement, errands, or practical tasks may fit more naturally right now."
            CurrentActivityGuidanceType.RESET -> "A short reset may help more than pushing through. Think water, daylight, stretching, or a brief pause."
            CurrentActivityGuidanceType.REST -> "A calmer pace, lower stimulation, or winding down looks more supportive in this rhythm window."
        }

        val confidenceScore = when (guidanceType) {
            // Integer division truncates toward zero. Example: data quality 70 and CRS 80 give
            // 52+35+10 = 97, clamped to 92; a CRS of 40 adds -3.
            CurrentActivityGuidanceType.FOCUS -> (52 + (dataQualityScore / 2) + ((crsScore - 50) / 3)).coerceIn(35, 92)
            CurrentActivityGuidanceType.LIGHT_ACTIVITY -> (48 + (dataQualityScore / 2)).coerceIn(35, 90)
            CurrentActivityGuidanceType.RESET -> (46 + (dataQualityScore / 2)).coerceIn(35, 88)
            // At night hours REST gains 8 points: data quality 60 at 22:00 gives 54+30+8 = 92.
            CurrentActivityGuidanceType.REST -> (54 + (dataQualityScore / 2) + if (hour >= 21 || hour < 5) 8 else 0).coerceIn(40, 94)
        }

        return CurrentActivityGuidance(
            type = guidanceType,
            confidence = confidenceScore,
            explanation = supportMessage,
            primaryTask = plan.primaryTask,
            supportingTasks = plan.supportingTasks,
        )
    }

    private fun taskPlan(
        type: CurrentActivityGuidanceType,
        phase: CircadianPhase,
        chronotype: Chronotype,
        moodEnergy: Int,
        crsScore: Int,
        hour: Int,
    ): TaskPlan = when (type) {
        CurrentActivityGuidanceType.FOCUS -> when {
            // The only way FOCUS arrives with LATE_ACTIVE is the evening-chronotype rule in
            // invoke, which this case matches first; the others are ordered by energy and CRS.
            phase == CircadianPhase.LATE_ACTIVE && chronotype == Chronotype.EVENING ->
                TaskPlan(CurrentActivityTask.CREATIVE_WORK, listOf(CurrentActivityTask.DEEP_WORK, CurrentActivityTask.PLANNING))
            moodEnergy >= 70 && crsScore >= 70 ->
                TaskPlan(CurrentActivityTask.DEEP_WORK, listOf(CurrentActivityTask.PLANNING, CurrentActivityTask.CREATIVE_WORK))
            moodEnergy >= 55 ->
                TaskPlan(CurrentActivityTask.PLANNING, listOf(CurrentActivityTask.DEEP_WORK, CurrentActivityTask.ADMIN))
            else ->
                TaskPlan(CurrentActivityTask.CREATIVE_WORK, listOf(CurrentActivityTask.PLANNING, CurrentActivityTask.ADMIN))
        }

        CurrentActivityGuidanceType.LIGHT_ACTIVITY -> when {
            // A morning hour always picks WALK, whatever the CRS score.
            hour in 6..10 ->
                TaskPlan(CurrentActivityTask.WALK, listOf(CurrentActivityTask.ERRANDS, CurrentActivityTask.ADMIN))
            crsScore >= 60 ->
                TaskPlan(CurrentActivityTask.ADMIN, listOf(CurrentActivityTask.ERRANDS, CurrentActivityTask.WALK))
            else ->
                TaskPlan(CurrentActivityTask.ERRANDS, listOf(CurrentActivityTask.WALK, CurrentActivityTask.ADMIN))
        }

        CurrentActivityGuidanceType.RESET -> when {
            moodEnergy < 35 ->
                TaskPlan(CurrentActivityTask.MEAL_BREAK, listOf(CurrentActivityTask.RESET_BREAK, CurrentActivityTask.WALK))
            else ->
                TaskPlan(CurrentActivityTask.RESET_BREAK, listOf(CurrentActivityTask.WALK, CurrentActivityTask.MEAL_BREAK))
        }

        CurrentActivityGuidanceType.REST -> when {
            // Daytime REST comes from EVENING_UNWIND or hours 19..20, so it winds down rather than
            // preparing for sleep.
            hour < 21 && hour >= 5 ->
                TaskPlan(CurrentActivityTask.WIND_DOWN, listOf(CurrentActivityTask.QUIET_HOME, CurrentActivityTask.MEAL_BREAK))
            else ->
                TaskPlan(CurrentActivityTask.SLEEP_PREP, listOf(CurrentActivityTask.WIND_DOWN, CurrentActivityTask.QUIET_HOME))
        }
    }

    /**
     * Each plan built here has two supporting tasks, and neither repeats the primary task.
     */
    private data class TaskPlan(
        val primaryTask: CurrentActivityTask,
        val supportingTasks: List<CurrentActivityTask>,
    )
}
