/*
 * Suspending edit that stores the language's enum constant name as a string under the language key
 * of MutablePreferences.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.garverex.app.domain.model.LocalisationLanguage

internal class SetLanguageEdit(private val language: LocalisationLanguage) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[SettingsDataStore.LANGUAGE] = language.name
    }
}
