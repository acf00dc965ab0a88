package com.garverex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.garverex.app.data.localisation.StringKey
import com.garverex.app.data.localisation.StringsProvider
import com.garverex.app.presentation.state.GarveRexUiState
import com.garverex.app.ui.components.MoodCard

class DashboardMoodItem(private val strings: StringsProvider, private val uiState: GarveRexUiState) {
    /**
     * The title and mood label are localised here, while the summary and confidence are
     * passed through as they are stored in the UI state.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // moodLabel maps the state's mood value to text in the active language. Valence, energy
        // and stability are passed on without scaling.
        MoodCard(
            title = strings.get(StringKey.LABEL_MOOD_ESTIMATE, uiState.activeLanguage),
            moodLabel = strings.moodLabel(uiState.moodLabel, uiState.activeLanguage),
            summary = uiState.moodSummary,
            language = uiState.activeLanguage,
            valence = uiState.moodValence,
            energy = uiState.moodEnergy,
            stability = uiState.moodStability,
            confidence = uiState.moodConfidence
        )
    }
}
