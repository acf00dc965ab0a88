/*
 * Draws a bottom bar destination's label text, using the string that strings returns for its
 * labelKey and the language. With maxLines 1, softWrap off and ellipsis overflow, a long
 * translation stays on a single line and is cut with an ellipsis.
 */
package com.garverex.app.navigation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import com.garverex.app.data.localisation.StringsProvider
import com.garverex.app.domain.model.LocalisationLanguage

internal class BottomBarLabelLambda(
    private val strings: StringsProvider,
    private val destination: Destination,
    private val language: LocalisationLanguage,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = strings.get(destination.labelKey, language),
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
