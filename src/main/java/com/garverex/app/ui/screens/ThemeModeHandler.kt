package com.garverex.app.ui.screens

import com.garverex.app.domain.model.ThemeMode
import com.garverex.app.presentation.event.SettingsEvent

/**
 * Used where an (Int) -> Unit callback is expected. Each selection sends exactly one
 * UpdateThemeMode event.
 */
private class ThemeModeHandler(
    private val onEvent: (SettingsEvent) -> Unit
) : Function1<Int, Unit> {
    override fun invoke(selectedIndex: Int) {
        // selectedIndex indexes ThemeMode.entries, so 0 is the first mode. An index outside the
        // range throws IndexOutOfBoundsException.
        onEvent(SettingsEvent.UpdateThemeMode(ThemeMode.entries[selectedIndex]))
    }
}
