/*
 * Writes the given day count into the retention-days preference unchanged, with no range check.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyRetentionDays(days: Int) {
    set(SettingsDataStore.RETENTION_DAYS, days)
}
