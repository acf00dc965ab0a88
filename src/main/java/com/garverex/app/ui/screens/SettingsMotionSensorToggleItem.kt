/*
 * Renders the motion sensor switch as a lazy list item. The switch position comes from
 * motionSensorEnabled in the uiState captured at construction. Toggling it sends a ToggleSource
 * event for MOTION_SENSOR to onEvent and changes nothing locally, so the row updates only when a
 * new instance is built from newer state.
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

internal class SettingsMotionSensorToggleItem(
    private val strings: StringsProvider,
    private val language: LocalisationLanguage,
    private val uiState: SettingsUiState,
    private val onEvent: (SettingsEvent) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ToggleRow(
            label = strings.get(StringKey.LABEL_MOTION_SENSOR, language),
            checked = uiState.motionSensorEnabled,
            onCheckedChange = { enabled ->
                onEvent(SettingsEvent.ToggleSource(DataSourceType.MOTION_SENSOR, enabled))
            },
        )
    }
}
