/*
 * Passes the silent-mode override switch state unchanged to the settings callback as an update
 * event.
 */
package com.garverex.app.ui.screens

import com.garverex.app.presentation.event.SettingsEvent

internal class AlarmOverrideSilentModeHandler(
    private val onEvent: (SettingsEvent) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        onEvent(SettingsEvent.UpdateAlarmOverrideSilentModeEnabled(enabled))
    }
}
