/*
 * Shows the Health Connect setting as a toggle row. The label is looked up in the given language,
 * and the checked state is read from uiState.healthConnectEnabled.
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

@Suppress("FunctionName")
internal class SettingsHealthConnectToggleItem(
    private val strings: StringsProvider,
    private val language: LocalisationLanguage,
    private val uiState: SettingsUiState,
    private val onEvent: (SettingsEvent) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Unlike the other rows, this one reports changes through the shared ToggleSource event,
        // tagged with DataSourceType.HEALTH_CONNECT. Changing that type sends the new value to a
        // different data source.
        ToggleRow(
            label = strings.get(StringKey.LABEL_HEALTH_CONNECT, language),
            checked = uiState.healthConnectEnabled,
            onCheckedChange = { onEvent(SettingsEvent.ToggleSource(DataSourceType.HEALTH_CONNECT, it)) }
        )
    }
}
