/*
 * Produces a LazyListScope lambda that adds one item with a ChoiceSection over every ThemeMode
 * entry, each labelled through StringsProvider in the given language. Choosing one sends
 * SettingsEvent.UpdateThemeMode.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import com.garverex.app.data.localisation.StringKey
import com.garverex.app.data.localisation.StringsProvider
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.domain.model.ThemeMode
import com.garverex.app.presentation.event.SettingsEvent
import com.garverex.app.presentation.state.SettingsUiState

internal fun themeModeChoiceItem(strings: StringsProvider, language: LocalisationLanguage, uiState: SettingsUiState, onEvent: (SettingsEvent) -> Unit): LazyListScope.() -> Unit = {
    item {
        val label = strings.get(StringKey.LABEL_THEME_MODE, language)
        // The selected index and onSelect both use entries order, so index i round-trips to
        // entries[i]. For example, choosing index 0 sends UpdateThemeMode with the first entry.
        val modes = ThemeMode.entries
        ChoiceSection(
            label = label,
            options = modes.map { strings.themeModeLabel(it, language) },
            selectedIndex = modes.indexOf(uiState.themeMode),
            onSelect = { onEvent(SettingsEvent.UpdateThemeMode(ThemeMode.entries[it])) }
        )
    }
}
