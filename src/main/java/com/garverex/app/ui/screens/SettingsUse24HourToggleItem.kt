/*
 * Shows the 24-hour time setting as a toggle row. Its label is localised, and its checked value
 * comes from uiState.use24HourTime.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garverex.app.data.localisation.StringKey
import com.garverex.app.data.localisation.StringsProvider
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.presentation.event.SettingsEvent
import com.garverex.app.presentation.state.SettingsUiState

internal class SettingsUse24HourToggleItem(
    private val strings: StringsProvider,
    private val language: LocalisationLanguage,
    private val uiState: SettingsUiState,
    private val onEvent: (SettingsEvent) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The checked value is read only from the captured uiState. Each change is sent as
        // UpdateUse24Hour with the new value, so the row updates once a new state arrives.
        ToggleRow(
            strings.get(StringKey.LABEL_USE_24_HOUR, language),
            uiState.use24HourTime
        ) { value ->
            onEvent(SettingsEvent.UpdateUse24Hour(value))
        }
    }
}
