/*
 * Renders a full-width button that asks the settings screen to reset local data. A click sends
 * SettingsEvent.ResetLocalData through onEvent, and the label is looked up from the strings
 * provider for the given language.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.garverex.app.data.localisation.StringKey
import com.garverex.app.data.localisation.StringsProvider
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.presentation.event.SettingsEvent

@Suppress("FunctionName")
internal class ResetLocalDataItem(
    private val onEvent: (SettingsEvent) -> Unit,
    private val strings: StringsProvider,
    private val language: LocalisationLanguage
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The button does no resetting itself, so whatever handles onEvent decides what
        // ResetLocalData does, and each tap sends one more event.
        Button(
            onClick = { onEvent(SettingsEvent.ResetLocalData) },
            modifier = Modifier.fillMaxWidth()
        ) { ActionLabelText(strings.get(StringKey.ACTION_RESET_LOCAL_DATA, language)) }
    }
}
