/*
 * Exposes the chosen app language as a Flow mapped from the settings flow and writes new choices
 * back through SettingsDataStore; it keeps no state of its own.
 */
package com.garverex.app.data.localisation

import com.garverex.app.data.preferences.SettingsDataStore
import com.garverex.app.domain.model.LocalisationLanguage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class AppLanguageManager(
    private val settingsDataStore: SettingsDataStore
) {
    val language: Flow<LocalisationLanguage> = settingsDataStore.settingsFlow.map { it.language }

    suspend fun updateLanguage(language: LocalisationLanguage) {
        settingsDataStore.setLanguage(language)
    }
}
