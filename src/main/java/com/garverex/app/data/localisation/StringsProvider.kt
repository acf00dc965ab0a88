/*
 * Declares the contract the app uses for localised text: one lookup of a keyed string in a chosen
 * language, plus one label method for each of several domain enums. Every method takes the target
 * LocalisationLanguage explicitly, so callers pass the language on each call.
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

interface StringsProvider {
    /**
     * Resolves the text for key in language; args are passed through as a vararg, so a call with
     * no extra arguments is valid.
     */
    fun get(key: StringKey, language: LocalisationLanguage, vararg args: Any): String

    /**
     * Each label method below maps one enum value to display text for the given language; callers
     * only need the enum value, with no StringKey.
     */
    fun chronotypeLabel(chronotype: Chronotype, language: LocalisationLanguage): String

    fun chronotypeModeLabel(mode: ChronotypeMode, language: LocalisationLanguage): String

    fun alarmModeLabel(mode: AlarmMode, language: LocalisationLanguage): String

    fun crsSyncPreferenceLabel(
        preference: CrsSyncPreference,
        language: LocalisationLanguage,
    ): String

    fun crsSyncDirectionLabel(
        direction: CrsSyncDirection,
        language: LocalisationLanguage,
    ): String

    fun themeModeLabel(mode: ThemeMode, language: LocalisationLanguage): String

    fun dataSourceLabel(type: DataSourceType, language: LocalisationLanguage): String

    /**
     * The parameter is named moodLabel like the method itself, so inside an implementation that
     * name refers to the MoodLabel value.
     */
    fun moodLabel(moodLabel: MoodLabel, language: LocalisationLanguage): String

    fun phaseLabel(phase: CircadianPhase, language: LocalisationLanguage): String
}
