/*
 * Stores the enabled flag under a Boolean key chosen by the caller rather than a fixed settings
 * key.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal fun MutablePreferences.applySourceEnabled(key: Preferences.Key<Boolean>, enabled: Boolean) {
    set(key, enabled)
}
