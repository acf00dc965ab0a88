/*
 * Shows the external bridge setting as a toggle row. Its label is localised, and its checked value
 * comes from uiState.externalBridgeEnabled.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garverex.app.data.localisation.StringKey
import com.garverex.app.data.localisation.StringsProvider
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.presentation.event.SettingsEvent
import com.garverex.app.presentation.state.SettingsUiState

internal class SettingsExternalBridgeToggleItem(
    private val strings: StringsProvider,
    private val language: LocalisationLanguage,
    private val uiState: SettingsUiState,
    private val onEvent: (SettingsEvent) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The third argument fills the change-handler slot. Which event a change sends is decided
        // inside SettingsScreenExternalSensorToggle, which gets the same onEvent as the other
        // rows.
        ToggleRow(
            strings.get(StringKey.LABEL_EXTERNAL_BRIDGE, language),
            uiState.externalBridgeEnabled,
            SettingsScreenExternalSensorToggle(onEvent)
        )
    }
}
