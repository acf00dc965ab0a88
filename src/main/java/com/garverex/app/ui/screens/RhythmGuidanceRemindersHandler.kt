/*
 * Sends the rhythm guidance reminders switch state unchanged to the settings callback as an
 * enabled-update event.
 */
package com.garverex.app.ui.screens

import com.garverex.app.presentation.event.SettingsEvent

internal class RhythmGuidanceRemindersHandler(
    private val onEvent: (SettingsEvent) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        onEvent(SettingsEvent.UpdateRhythmGuidanceRemindersEnabled(enabled))
    }
}
