/*
 * Turns a picker index into a bedtime reminder tone, using enum declaration order, and sends it
 * through the settings event callback.
 */
package com.garverex.app.ui.screens

import com.garverex.app.domain.model.BedtimeReminderTone
import com.garverex.app.presentation.event.SettingsEvent

internal class BedtimeReminderToneHandler(
    private val onEvent: (SettingsEvent) -> Unit
) : (Int) -> Unit {
    override fun invoke(selectedIndex: Int) {
        onEvent(SettingsEvent.UpdateBedtimeReminderTone(BedtimeReminderTone.entries[selectedIndex]))
    }
}
