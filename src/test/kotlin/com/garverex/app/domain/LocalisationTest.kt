/*
 * Checks localised text in two ways. LocaliseTextUseCase over a PatchedStringsProvider must give
 * the settings label in each LocalisationLanguage entry. A PatchedStringsProvider wrapped around a
 * delegate that returns mis-decoded text must repair it for Czech but give Hungarian the
 * delegate's text unchanged.
 */
package com.garverex.app.domain

import com.garverex.app.data.localisation.DefaultStringsProvider
import com.garverex.app.data.localisation.PatchedStringsProvider
import com.garverex.app.data.localisation.StringKey
import com.garverex.app.data.localisation.StringsProvider
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.domain.usecase.LocaliseTextUseCase
import org.junit.Assert.assertEquals
import org.junit.Test

/** J21: text through the provider the app container hands out. */
class LocalisationTest {
    @Test
    fun textInEachOfTheFourLanguages() {
        // The expected list is compared with LocalisationLanguage.entries in declaration order, so
        // adding or reordering an enum entry fails this test even when no text changes.
        val localise = LocaliseTextUseCase(PatchedStringsProvider())
        assertEquals(
            listOf("Settings", "Nastavení", "Beállítások", "Ajustes"),
            LocalisationLanguage.entries.map { localise(StringKey.NAV_SETTINGS, it) },
        )
    }

    @Test
    fun patchedProviderRepairsGarbledCzechOnly() {
        // UTF-8 bytes read as Latin-1, as a wrongly decoded source would deliver them.
        val garbled = String("Nastavení času".toByteArray(Charsets.UTF_8), Charsets.ISO_8859_1)
        // Delegation keeps DefaultStringsProvider for every other member; only get is replaced,
        // and it returns the garbled text for any key, language or arguments.
        val delegate = object : StringsProvider by DefaultStringsProvider() {
            override fun get(key: StringKey, language: LocalisationLanguage, vararg args: Any) = garbled
        }
        val strings = PatchedStringsProvider(delegate)
        assertEquals("Nastavení času", strings.get(StringKey.NAV_SETTINGS, LocalisationLanguage.CZECH))
        assertEquals(garbled, strings.get(StringKey.NAV_SETTINGS, LocalisationLanguage.HUNGARIAN))
    }
}
