/*
 * Turns a picker index into a rhythm guidance lead time and sends it, where index 0 means zero
 * minutes.
 */
package com.garverex.app.ui.screens

import com.garverex.app.presentation.event.SettingsEvent

internal class RhythmGuidanceLeadHandler(
    private val onEvent: (SettingsEvent) -> Unit
) : (Int) -> Unit {
    override fun invoke(selectedIndex: Int) {
        onEvent(SettingsEvent.UpdateRhythmGuidanceLeadMinutes(listOf(0, 10, 20, 30)[selectedIndex]))
    }
}
