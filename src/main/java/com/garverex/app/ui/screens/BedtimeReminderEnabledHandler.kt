/*
 * Passes the bedtime reminder switch state straight to the settings callback as an enabled-update
 * event.
 */
package com.garverex.app.ui.screens

import com.garverex.app.presentation.event.SettingsEvent

internal class BedtimeReminderEnabledHandler(
    private val onEvent: (SettingsEvent) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        onEvent(SettingsEvent.UpdateBedtimeReminderEnabled(enabled))
    }
}
