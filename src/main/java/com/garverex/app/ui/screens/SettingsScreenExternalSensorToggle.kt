/*
 * Converts a Boolean switch change into a ToggleSource event for the EXTERNAL_SENSOR_BRIDGE data
 * source, so this source is switched through the same event path as the other settings.
 */
package com.garverex.app.ui.screens

import com.garverex.app.domain.model.DataSourceType
import com.garverex.app.presentation.event.SettingsEvent

internal class SettingsScreenExternalSensorToggle(
    private val onEvent: (SettingsEvent) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        onEvent(
            SettingsEvent.ToggleSource(
                DataSourceType.EXTERNAL_SENSOR_BRIDGE,
                enabled
            )
        )
    }
}
