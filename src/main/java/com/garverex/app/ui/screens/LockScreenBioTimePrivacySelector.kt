/*
 * Converts a selected option index into the LockScreenBioTimePrivacy entry at that position and
 * sends it as an update event; an index outside entries throws.
 */
package com.garverex.app.ui.screens

import com.garverex.app.domain.model.LockScreenBioTimePrivacy
import com.garverex.app.presentation.event.SettingsEvent

internal class LockScreenBioTimePrivacySelector(
    private val onEvent: (SettingsEvent) -> Unit
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        onEvent(
            SettingsEvent.UpdateLockScreenBioTimePrivacy(
                LockScreenBioTimePrivacy.entries[index]
            )
        )
    }
}
