/*
 * Produces a LazyListScope lambda that adds one item with a ChoiceSection over all Chronotype
 * entries, labelled through StringsProvider in the given language. Choosing an option sends
 * SettingsEvent.UpdateManualChronotype with the matching entry.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import com.garverex.app.data.localisation.StringKey
import com.garverex.app.data.localisation.StringsProvider
import com.garverex.app.domain.model.Chronotype
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.presentation.event.SettingsEvent
import com.garverex.app.presentation.state.SettingsUiState

internal fun manualChronotypeChoiceItem(strings: StringsProvider, language: LocalisationLanguage, uiState: SettingsUiState, onEvent: (SettingsEvent) -> Unit): LazyListScope.() -> Unit = {
    item {
        val label = strings.get(StringKey.LABEL_MANUAL_OVERRIDE, language)
        // With no override stored, selectedIndex is -1. Because onSelect always passes an entry,
        // this item offers no way back to a null override.
        val types = Chronotype.entries
        ChoiceSection(
            label = label,
            options = types.map { strings.chronotypeLabel(it, language) },
            selectedIndex = uiState.manualChronotypeOverride?.let { types.indexOf(it) } ?: -1,
            onSelect = { onEvent(SettingsEvent.UpdateManualChronotype(Chronotype.entries[it])) }
        )
    }
}
