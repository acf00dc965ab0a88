/*
 * Forwards a string key, a language and format arguments to StringsProvider, spreading the vararg
 * so each argument is passed individually.
 */
package com.garverex.app.domain.usecase

import com.garverex.app.data.localisation.StringKey
import com.garverex.app.data.localisation.StringsProvider
import com.garverex.app.domain.model.LocalisationLanguage

class LocaliseTextUseCase(private val stringsProvider: StringsProvider) {
    operator fun invoke(key: StringKey, language: LocalisationLanguage, vararg args: Any): String {
        return stringsProvider.get(key, language, *args)
    }
}
