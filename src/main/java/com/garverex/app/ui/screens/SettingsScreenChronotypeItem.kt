/*
 * Renders the chronotype setting as a single-choice section in a lazy list. The options carry
 * localised labels, the current mode is shown as selected, and a chosen index is sent back as an
 * UpdateChronotypeMode event. The labels, the selected index and the selection callback all index
 * into ChronotypeMode.entries, so they agree on positions.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.garverex.app.data.localisation.StringKey
import com.garverex.app.data.localisation.StringsProvider
import com.garverex.app.domain.model.ChronotypeMode
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.presentation.event.SettingsEvent
import com.garverex.app.presentation.state.SettingsUiState

internal class SettingsScreenChronotypeItem(
    private val strings: StringsProvider,
    private val language: LocalisationLanguage,
    private val uiState: SettingsUiState,
    private val onEvent: (SettingsEvent) -> Unit
) {
    /**
     * remember(onEvent) keeps the same selection lambda across recompositions until onEvent
     * changes, so ChoiceSection does not get a new callback object each time.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ChoiceSection(
            label = strings.get(
                StringKey.LABEL_CHRONOTYPE_MODE,
                language
            ),
            options = ChronotypeMode.entries.map {
                // Labels follow entries in declaration order, so option i is entries[i]; for
                // example, picking index 1 sends entries[1].
                strings.chronotypeModeLabel(it, language)
            },
            selectedIndex = ChronotypeMode.entries.indexOf(uiState.chronotypeMode),
            onSelect = remember(onEvent) {
                { index: Int ->
                    onEvent(
                        SettingsEvent.UpdateChronotypeMode(
                            ChronotypeMode.entries[index]
                        )
                    )
                }
            }
        )
    }
}
