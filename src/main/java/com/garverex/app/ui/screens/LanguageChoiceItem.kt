/*
 * Produces a LazyListScope lambda that adds one item with a ChoiceSection listing every
 * LocalisationLanguage entry, labelled by languageLabel, under a heading localised for the given
 * language. Choosing an option sends SettingsEvent.UpdateLanguage through onEvent.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import com.garverex.app.data.localisation.StringKey
import com.garverex.app.data.localisation.StringsProvider
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.presentation.event.SettingsEvent
import com.garverex.app.presentation.state.SettingsUiState

internal fun languageChoiceItem(strings: StringsProvider, language: LocalisationLanguage, uiState: SettingsUiState, onEvent: (SettingsEvent) -> Unit): LazyListScope.() -> Unit = {
    item {
        val label = strings.get(StringKey.LABEL_LANGUAGE, language)
        // The options, selectedIndex and onSelect all follow entries order, so a chosen index i
        // maps back to entries[i]. For example, picking the third label sends
        // UpdateLanguage(entries[2]).
        val langs = LocalisationLanguage.entries
        ChoiceSection(
            label = label,
            options = langs.map { languageLabel(it) },
            selectedIndex = langs.indexOf(uiState.language),
            onSelect = { onEvent(SettingsEvent.UpdateLanguage(LocalisationLanguage.entries[it])) }
        )
    }
}
