/*
 * Turns a picker index into a bedtime reminder lead time and emits it as a settings event.
 */
package com.garverex.app.ui.screens

import com.garverex.app.presentation.event.SettingsEvent

internal class BedtimeReminderLeadHandler(
    private val onEvent: (SettingsEvent) -> Unit
) : (Int) -> Unit {
    override fun invoke(selectedIndex: Int) {
        // For example, index 2 sends 30 minutes.
        onEvent(SettingsEvent.UpdateBedtimeReminderLeadMinutes(listOf(10, 20, 30, 45, 60)[selectedIndex]))
    }
}
