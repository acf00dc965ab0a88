/*
 * Wraps a tapped weekday in a toggle event for the settings callback; the handler itself keeps no
 * day state.
 */
package com.garverex.app.ui.screens

import com.garverex.app.presentation.event.SettingsEvent
import java.time.DayOfWeek

internal class BedtimeReminderDayHandler(
    private val onEvent: (SettingsEvent) -> Unit
) : (DayOfWeek) -> Unit {
    override fun invoke(day: DayOfWeek) {
        onEvent(SettingsEvent.ToggleBedtimeReminderDay(day))
    }
}
