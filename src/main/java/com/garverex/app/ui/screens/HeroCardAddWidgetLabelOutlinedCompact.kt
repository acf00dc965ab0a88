/*
 * Shows the localised add-widget label as single-line text in a row for the compact layout.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import com.garverex.app.domain.model.LocalisationLanguage

class HeroCardAddWidgetLabelOutlinedCompact(private val language: LocalisationLanguage) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The text settings are the same as in the non-compact outlined label, so both layouts
        // truncate with an ellipsis instead of wrapping.
        Text(
            addWidgetLabel(language),
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis
        )
    }
}
