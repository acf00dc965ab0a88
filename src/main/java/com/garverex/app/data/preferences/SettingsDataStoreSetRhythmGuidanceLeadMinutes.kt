/*
 * Clamps the lead time to 0..45 minutes before storing it, so 60 is saved as 45 and -5 as 0.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

import kotlin.ranges.coerceIn

internal fun MutablePreferences.applyRhythmGuidanceLeadMinutes(minutes: Int) {
    set(SettingsDataStore.RHYTHM_GUIDANCE_LEAD_MINUTES, minutes.coerceIn(0, 45))
}
