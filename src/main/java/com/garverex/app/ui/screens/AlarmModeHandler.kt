/*
 * Turns a picker index into an alarm mode and sends it as a settings event.
 */
package com.garverex.app.ui.screens

import com.garverex.app.domain.model.AlarmMode
import com.garverex.app.presentation.event.SettingsEvent

internal class AlarmModeHandler(
    private val onEvent: (SettingsEvent) -> Unit
) : (Int) -> Unit {
    override fun invoke(selectedIndex: Int) {
        // The index follows enum declaration order.
        onEvent(SettingsEvent.UpdateAlarmMode(AlarmMode.entries[selectedIndex]))
    }
}
