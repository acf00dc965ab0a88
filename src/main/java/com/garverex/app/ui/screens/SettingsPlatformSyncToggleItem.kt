/*
 * Shows the platform sync setting as a toggle row. The row's value comes from
 * uiState.platformSyncEnabled, and each change is sent through onEvent as a ToggleSource event for
 * CRS_PLATFORM_SYNC that carries the new value.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garverex.app.data.localisation.StringKey
import com.garverex.app.data.localisation.StringsProvider
import com.garverex.app.domain.model.DataSourceType
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.presentation.event.SettingsEvent
import com.garverex.app.presentation.state.SettingsUiState

internal class SettingsPlatformSyncToggleItem(
    private val strings: StringsProvider,
    private val language: LocalisationLanguage,
    private val uiState: SettingsUiState,
    private val onEvent: (SettingsEvent) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The value shown is read from the captured uiState, so a toggle appears changed only
        // after onEvent's handler updates the state and a new item is built from it.
        ToggleRow(
            strings.get(StringKey.LABEL_PLATFORM_SYNC, language),
            uiState.platformSyncEnabled
        ) { value ->
            onEvent(SettingsEvent.ToggleSource(DataSourceType.CRS_PLATFORM_SYNC, value))
        }
    }
}
