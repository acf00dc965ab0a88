/*
 * Renders the localized schedule-next-alarm text as a row-scoped slot, resolving the string for
 * the held language each time it composes.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.garverex.app.data.localisation.StringKey
import com.garverex.app.data.localisation.StringsProvider
import com.garverex.app.domain.model.LocalisationLanguage

/**
 * Equality covers only the strings provider and the language.
 */
internal data class ScheduleNextAlarmLabel(
    private val strings: StringsProvider,
    private val language: LocalisationLanguage
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The scope argument is not read; the text comes only from the provider lookup.
        ActionLabelText(strings.get(StringKey.ACTION_SCHEDULE_NEXT_ALARM, language))
    }
}
