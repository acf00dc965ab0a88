/*
 * Converts a Boolean switch change into an UpdateLockScreenBioTimeEnabled event and passes that
 * event to onEvent.
 */
package com.garverex.app.ui.screens

import com.garverex.app.presentation.event.SettingsEvent

internal class LockScreenBioTimeEnabledToggle(
    private val onEvent: (SettingsEvent) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        onEvent(SettingsEvent.UpdateLockScreenBioTimeEnabled(enabled))
    }
}
