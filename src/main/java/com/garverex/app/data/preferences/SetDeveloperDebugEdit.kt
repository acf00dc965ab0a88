/*
 * Suspending edit that writes the given flag to the developer debug key of MutablePreferences.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class SetDeveloperDebugEdit(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[SettingsDataStore.DEVELOPER_DEBUG] = enabled
    }
}
