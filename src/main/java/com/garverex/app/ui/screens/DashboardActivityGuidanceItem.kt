/*
 * Renders the activity guidance card as one item of the dashboard's lazy list, reading eight
 * mental-exercise and language fields from the UI state held since construction.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.garverex.app.presentation.state.GarveRexUiState
import com.garverex.app.ui.components.ActivityGuidanceCard

// ── Item content of DashboardScreen's lazy list ────────────────────────────────────────

class DashboardActivityGuidanceItem(private val uiState: GarveRexUiState) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The arguments are positional, so their order must match ActivityGuidanceCard's parameter
        // order, or values of the same type could silently swap.
        ActivityGuidanceCard(
            uiState.mentalExerciseGuidanceTitle,
            uiState.mentalExerciseGuidanceBody,
            uiState.mentalExerciseGuidanceConfidence,
            uiState.activeLanguage,
            uiState.mentalExercisePrimaryPractice,
            uiState.mentalExerciseSupportingPractices,
            uiState.mentalExerciseStateSummary,
            uiState.mentalExerciseStateLikelihoods
        )
    }
}
