/*
 * Records whether rhythm guidance reminders are on, writing the flag straight into the preferences
 * being edited.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyRhythmGuidanceRemindersEnabled(enabled: Boolean) {
    set(SettingsDataStore.RHYTHM_GUIDANCE_REMINDERS_ENABLED, enabled)
}
