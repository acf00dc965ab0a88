/*
 * Renders the localised alarm label as single-line text in a row for the compact layout, using the
 * StringsProvider and language given at construction.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import com.garverex.app.data.localisation.StringKey
import com.garverex.app.data.localisation.StringsProvider
import com.garverex.app.domain.model.LocalisationLanguage

class HeroCardAlarmLabelFilledCompact(private val strings: StringsProvider, private val language: LocalisationLanguage) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The lookup key and text limits are the same as in the non-compact filled label, so
        // overflow ends in an ellipsis.
        Text(
            strings.get(StringKey.LABEL_ALARM, language),
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis
        )
    }
}
