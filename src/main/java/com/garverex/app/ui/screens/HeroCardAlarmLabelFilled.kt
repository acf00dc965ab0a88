/*
 * Renders the localised alarm label as a single line inside a row, looking up the text from
 * StringsProvider by the alarm key and the language given at construction.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import com.garverex.app.data.localisation.StringKey
import com.garverex.app.data.localisation.StringsProvider
import com.garverex.app.domain.model.LocalisationLanguage

// ── Extracted from DashboardHeroCard ────────────────────────────────────────────────────

class HeroCardAlarmLabelFilled(private val strings: StringsProvider, private val language: LocalisationLanguage) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The lookup runs on every composition, and the text is held to one line and cut with an
        // ellipsis when the row is too narrow.
        Text(
            strings.get(StringKey.LABEL_ALARM, language),
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis
        )
    }
}
