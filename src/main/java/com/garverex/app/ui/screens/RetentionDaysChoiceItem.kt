/*
 * Produces a LazyListScope lambda that adds one item with a ChoiceSection offering fixed retention
 * periods of 7, 30 or 90 days under a localised heading. A choice sends
 * SettingsEvent.UpdateRetentionDays with the day count.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import com.garverex.app.data.localisation.StringKey
import com.garverex.app.data.localisation.StringsProvider
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.presentation.event.SettingsEvent
import com.garverex.app.presentation.state.SettingsUiState

internal fun retentionDaysChoiceItem(strings: StringsProvider, language: LocalisationLanguage, uiState: SettingsUiState, onEvent: (SettingsEvent) -> Unit): LazyListScope.() -> Unit = {
    item {
        val label = strings.get(StringKey.LABEL_RETENTION_PERIOD, language)
        // days and labels must keep the same length and order, because the chosen label's index
        // reads days directly. For example, choosing "30" at index 1 sends
        // UpdateRetentionDays(30).
        val days = listOf(7, 30, 90)
        val labels = listOf("7", "30", "90")
        ChoiceSection(
            label = label,
            options = labels,
            // An unlisted stored value selects the first option
            selectedIndex = days.indexOf(uiState.retentionDays).coerceAtLeast(0),
            onSelect = { onEvent(SettingsEvent.UpdateRetentionDays(days[it])) }
        )
    }
}
