/*
 * Bundles one recommendation: window type, confidence, a primary practice with optional supporting
 * ones, a mind-state estimate and a readiness window.
 */
package com.garverex.app.domain.model

data class MentalExerciseGuidance(
    val type: MentalExerciseWindowType,
    val confidence: Int,
    val primaryPractice: MentalExercisePractice,
    val supportingPractices: List<MentalExercisePractice> = emptyList(),
    val mindStateEstimate: MindStateEstimate,
    val readinessWindow: MentalExerciseReadinessWindow
)
