/*
 * Draws a bottom bar destination's icon, using the string that strings returns for its labelKey
 * and the language as the content description, so screen readers hear the label text.
 */
package com.garverex.app.navigation

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.garverex.app.data.localisation.StringsProvider
import com.garverex.app.domain.model.LocalisationLanguage

internal class BottomBarIconLambda(
    private val destination: Destination,
    private val strings: StringsProvider,
    private val language: LocalisationLanguage,
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = destination.icon,
            contentDescription = strings.get(destination.labelKey, language),
        )
    }
}
