/*
 * Saves the 24-hour clock choice as a Boolean preference flag.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyUse24Hour(use24Hour: Boolean) {
    set(SettingsDataStore.USE_24_HOUR, use24Hour)
}
