/*
 * Holds one immutable snapshot of values for display: preformatted text, flags that show or hide
 * optional sections, whole-number scores and confidences, and domain enums for phase, chronotype,
 * mood and language. Nothing here computes or formats anything; each field is filled in ready to
 * show. The defaults describe the state before any data arrives: isLoading is true, every string
 * and list is empty, and every show flag is false. Being a data class, it gets a generated copy(),
 * so a new state can change a few fields and keep the rest. It also gets field-by-field equals(),
 * so two snapshots with the same values compare equal.
 */
package com.garverex.app.presentation.state

import com.garverex.app.domain.model.Chronotype
import com.garverex.app.domain.model.CircadianPhase
import com.garverex.app.domain.model.DataSourceStatus
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.domain.model.MoodLabel

/**
 * Only suggestedBedtimeMinutes is nullable, so "no bedtime suggestion" stays distinct from a value
 * of 0. moodValence, moodEnergy and moodStability start at 50 rather than 0, while moodConfidence
 * and every other confidence field start at 0.
 */
data class GarveRexUiState(
    val standardTime: String = "",
    val dateText: String = "",
    val bioTime: String = "",
    val bioTimeOffsetMinutes: Int = 0,
    val whyBioTimeTitle: String = "",
    val whyBioTimeBody: String = "",
    val whyBioTimeSignals: List<String> = emptyList(),
    val showDailyCoach: Boolean = false,
    val dailyCoachTitle: String = "",
    val dailyCoachAction: String = "",
    val dailyCoachWhy: String = "",
    val showCalibrationMode: Boolean = false,
    val calibrationModeTitle: String = "",
    val calibrationModeBody: String = "",
    val calibrationProgressLabel: String = "",
    val calibrationProgress: Float = 0f,
    val circadianPhase: CircadianPhase = CircadianPhase.NIGHT_RECOVERY,
    val crsScore: Int = 0,
    val crsLabel: String = "",
    val sleepPressureLabel: String = "",
    val predictedSleepWindow: String = "",
    val sleepWindowConfidence: Int = 0,
    val suggestedBedtime: String = "",
    val suggestedBedtimeMinutes: Int? = null,
    val bedtimeSuggestionConfidence: Int = 0,
    val bedtimeSuggestionExplanation: List<String> = emptyList(),
    val bedtimeReminderSummary: String = "",
    val showCurrentActivityGuidance: Boolean = false,
    val currentActivityGuidanceTitle: String = "",
    val currentActivityGuidanceBody: String = "",
    val currentActivityGuidancePrimaryTask: String = "",
    val currentActivityGuidanceSupportingTasks: List<String> = emptyList(),
    val currentActivityGuidanceConfidence: Int = 0,
    val showMentalExerciseGuidance: Boolean = false,
    val mentalExerciseGuidanceTitle: String = "",
    val mentalExerciseGuidanceBody: String = "",
    val mentalExerciseStateSummary: String = "",
    val mentalExerciseStateLikelihoods: List<String> = emptyList(),
    val mentalExercisePrimaryPractice: String = "",
    val mentalExerciseSupportingPractices: List<String> = emptyList(),
    val mentalExerciseGuidanceConfidence: Int = 0,
    val showHealthCheckInSuggestion: Boolean = false,
    val healthCheckInTitle: String = "",
    val healthCheckInBody: String = "",
    val healthCheckInElevated: Boolean = false,
    val healthCheckInConfidence: Int = 0,
    val nextAlarmSummary: String = "",
    val chronotype: Chronotype = Chronotype.INTERMEDIATE,
    val dataQualityLabel: String = "",
    val dataQualityScore: Int = 0,
    val moodLabel: MoodLabel = MoodLabel.BALANCED,
    val moodValence: Int = 50,
    val moodEnergy: Int = 50,
    val moodStability: Int = 50,
    val moodConfidence: Int = 0,
    val moodSummary: String = "",
    val moodExplanation: List<String> = emptyList(),
    val insights: List<String> = emptyList(),
    val sourceStatuses: List<DataSourceStatus> = emptyList(),
    val activeLanguage: LocalisationLanguage = LocalisationLanguage.ENGLISH,
    val isLoading: Boolean = true
)
