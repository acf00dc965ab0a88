/*
 * Renders a full-width button whose label is the ACTION_OPEN_ABOUT string for the chosen language.
 * A click calls onOpenAbout directly, with no settings event in between.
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

@Suppress("FunctionName")
internal class SettingsAboutItem(
    private val onOpenAbout: () -> Unit,
    private val strings: StringsProvider,
    private val language: LocalisationLanguage
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // onOpenAbout is the click handler itself, so whatever it does runs once on every tap.
        Button(
            onClick = onOpenAbout,
            modifier = Modifier.fillMaxWidth()
        ) { ActionLabelText(strings.get(StringKey.ACTION_OPEN_ABOUT, language)) }
    }
}
