/*
 * Turns a selected picker index into an alarm bio-time update policy and passes it to the settings
 * callback.
 */
package com.garverex.app.ui.screens

import com.garverex.app.domain.model.AlarmBioTimeUpdatePolicy
import com.garverex.app.presentation.event.SettingsEvent

internal class AlarmBioTimeUpdatePolicyHandler(
    private val onEvent: (SettingsEvent) -> Unit
) : (Int) -> Unit {
    override fun invoke(selectedIndex: Int) {
        // The index follows enum declaration order, so it must lie within the entries.
        onEvent(SettingsEvent.UpdateAlarmBioTimeUpdatePolicy(AlarmBioTimeUpdatePolicy.entries[selectedIndex]))
    }
}
