/*
 * Renders the Fitbit switch as a lazy list item. The row reads its checked state from the uiState
 * captured at construction, and each flip is reported to onEvent as a ToggleSource event for
 * FITBIT instead of changing anything locally.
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

internal class SettingsFitbitToggleItem(
    private val strings: StringsProvider,
    private val language: LocalisationLanguage,
    private val uiState: SettingsUiState,
    private val onEvent: (SettingsEvent) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The switch does not hold its own state, so it only shows a new position after a new
        // instance is built with an updated uiState.
        ToggleRow(
            label = strings.get(StringKey.LABEL_FITBIT, language),
            checked = uiState.fitbitEnabled,
            onCheckedChange = { enabled ->
                onEvent(SettingsEvent.ToggleSource(DataSourceType.FITBIT, enabled))
            },
        )
    }
}
