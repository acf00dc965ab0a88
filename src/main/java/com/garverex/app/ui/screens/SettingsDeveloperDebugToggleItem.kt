/*
 * Shows the developer debug setting as a toggle row. The label is looked up in the given language,
 * and the checked value is read from uiState.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garverex.app.data.localisation.StringKey
import com.garverex.app.data.localisation.StringsProvider
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.presentation.event.SettingsEvent
import com.garverex.app.presentation.state.SettingsUiState

internal class SettingsDeveloperDebugToggleItem(
    private val strings: StringsProvider,
    private val language: LocalisationLanguage,
    private val uiState: SettingsUiState,
    private val onEvent: (SettingsEvent) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The checked value comes only from the captured uiState. Each change is sent as
        // ToggleDeveloperDebug with the new value, so the row shows the change only once a new
        // uiState is supplied.
        ToggleRow(
            strings.get(StringKey.LABEL_DEVELOPER_DEBUG, language),
            uiState.developerDebugEnabled
        ) { value ->
            onEvent(SettingsEvent.ToggleDeveloperDebug(value))
        }
    }
}
