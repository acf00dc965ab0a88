/*
 * Shows the privacy mode setting as a toggle row. Its label is localised, and its checked value
 * comes from uiState.privacyModeEnabled.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garverex.app.data.localisation.StringKey
import com.garverex.app.data.localisation.StringsProvider
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.presentation.event.SettingsEvent
import com.garverex.app.presentation.state.SettingsUiState

internal class SettingsPrivacyModeToggleItem(
    private val strings: StringsProvider,
    private val language: LocalisationLanguage,
    private val uiState: SettingsUiState,
    private val onEvent: (SettingsEvent) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The checked value is read only from the captured uiState. Each change is sent as
        // UpdatePrivacyMode with the new value, so the row updates once a new state arrives.
        ToggleRow(
            strings.get(StringKey.LABEL_PRIVACY_MODE, language),
            uiState.privacyModeEnabled
        ) { value ->
            onEvent(SettingsEvent.UpdatePrivacyMode(value))
        }
    }
}
