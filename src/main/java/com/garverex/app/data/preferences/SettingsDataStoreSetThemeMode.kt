/*
 * Persists the theme mode as its enum constant name, so renaming a constant changes the stored
 * value.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

import com.garverex.app.domain.model.ThemeMode

internal fun MutablePreferences.applyThemeMode(mode: ThemeMode) {
    set(SettingsDataStore.THEME_MODE, mode.name)
}
