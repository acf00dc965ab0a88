/*
 * Sets the privacy-mode flag in a preferences edit, storing the boolean directly.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyPrivacyMode(enabled: Boolean) {
    set(SettingsDataStore.PRIVACY_MODE_ENABLED, enabled)
}
