/*
 * Wraps another StringsProvider and post-processes Czech text: each string and label from the
 * delegate passes through repairIfNeeded, which re-decodes text showing UTF-8 read as Latin-1,
 * while other languages pass through unchanged. The two sync labels work differently: in Czech
 * they return fixed literals written with Unicode escapes and never reach the delegate or the
 * repair step. Apart from the delegate the wrapper holds no state, so its methods may be called in
 * any order.
 */
package com.garverex.app.data.localisation

import com.garverex.app.domain.model.AlarmMode
import com.garverex.app.domain.model.Chronotype
import com.garverex.app.domain.model.ChronotypeMode
import com.garverex.app.domain.model.CircadianPhase
import com.garverex.app.domain.model.CrsSyncDirection
import com.garverex.app.domain.model.CrsSyncPreference
import com.garverex.app.domain.model.DataSourceType
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.domain.model.MoodLabel
import com.garverex.app.domain.model.ThemeMode

/**
 * The delegate defaults to DefaultStringsProvider, so a no-argument construction wraps the
 * built-in strings.
 */
class PatchedStringsProvider(
    private val delegate: StringsProvider = DefaultStringsProvider()
) : StringsProvider {
    override fun get(key: StringKey, language: LocalisationLanguage, vararg args: Any): String {
        // The delegate formats the arguments first, so the repair also covers any text substituted
        // from args.
        val base = delegate.get(key, language, *args)
        return repairIfNeeded(base, language)
    }

    override fun phaseLabel(phase: CircadianPhase, language: LocalisationLanguage): String {
        val base = delegate.phaseLabel(phase, language)
        return repairIfNeeded(base, language)
    }

    override fun chronotypeLabel(chronotype: Chronotype, language: LocalisationLanguage): String {
        val base = delegate.chronotypeLabel(chronotype, language)
        return repairIfNeeded(base, language)
    }

    override fun moodLabel(moodLabel: MoodLabel, language: LocalisationLanguage): String {
        val base = delegate.moodLabel(moodLabel, language)
        return repairIfNeeded(base, language)
    }

    override fun dataSourceLabel(type: DataSourceType, language: LocalisationLanguage): String {
        val base = delegate.dataSourceLabel(type, language)
        return repairIfNeeded(base, language)
    }

    override fun themeModeLabel(mode: ThemeMode, language: LocalisationLanguage): String {
        val base = delegate.themeModeLabel(mode, language)
        return repairIfNeeded(base, language)
    }

    override fun chronotypeModeLabel(mode: ChronotypeMode, language: LocalisationLanguage): String {
        val base = delegate.chronotypeModeLabel(mode, language)
        return repairIfNeeded(base, language)
    }

    override fun alarmModeLabel(mode: AlarmMode, language: LocalisationLanguage): String {
        val base = delegate.alarmModeLabel(mode, language)
        return repairIfNeeded(base, language)
    }

    override fun crsSyncDirectionLabel(direction: CrsSyncDirection, language: LocalisationLanguage): String {
        // Czech bypasses the delegate entirely, so these labels are neither fetched nor repaired;
        // other languages go straight to the delegate with no repair.
        if (language != LocalisationLanguage.CZECH) return delegate.crsSyncDirectionLabel(direction, language)
        return when (direction) {
            CrsSyncDirection.PULL_FROM_PLATFORM -> "Načíst z platformy"
            CrsSyncDirection.PUSH_TO_PLATFORM -> "Odeslat na platformu"
            CrsSyncDirection.TWO_WAY -> "Obousm\u011brn\u011b"
        }
    }

    override fun crsSyncPreferenceLabel(preference: CrsSyncPreference, language: LocalisationLanguage): String {
        // Same split as the direction labels: fixed Czech literals, otherwise the delegate's
        // result as is.
        if (language != LocalisationLanguage.CZECH) return delegate.crsSyncPreferenceLabel(preference, language)
        return when (preference) {
            CrsSyncPreference.LOCAL_FIRST -> "P\u0159ednost lok\u00e1ln\u00edm dat\u016fm"
            CrsSyncPreference.PLATFORM_FIRST -> "P\u0159ednost platform\u011b"
            CrsSyncPreference.NEWEST_AVAILABLE -> "Nejnov\u011bj\u0161\u00ed dostupn\u00e1 data"
        }
    }

    // Czech text that was UTF-8 but got read as Latin-1 is decoded again; on failure the original is kept.
    private fun repairIfNeeded(text: String, language: LocalisationLanguage): String {
        // Non-Czech text is returned untouched even if it contains the marker characters.
        if (language != LocalisationLanguage.CZECH) return text
        if (!hasMojibake(text)) return text
        return runCatching {
            // Example: UTF-8 for č is bytes C4 8D; misread as Latin-1 it shows as Ä plus U+008D,
            // which re-encodes to C4 8D and decodes back to č.
            String(text.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
        }.getOrDefault(text)
    }

    private fun hasMojibake(text: String): Boolean {
        // These four characters are the Latin-1 views of UTF-8 lead bytes C2 to C5, which begin
        // the two-byte codes for U+0080 through U+017F, the range holding Czech accented letters.
        return text.contains("Ã") || text.contains("Å") || text.contains("Ä") || text.contains("Â")
    }
}
