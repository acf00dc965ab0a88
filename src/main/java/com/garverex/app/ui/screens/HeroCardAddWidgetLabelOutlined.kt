/*
 * Shows the localised add-widget label as a single line of text inside a row.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import com.garverex.app.domain.model.LocalisationLanguage

/**
 * The label uses only the language passed at construction.
 */
class HeroCardAddWidgetLabelOutlined(private val language: LocalisationLanguage) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // With softWrap off and maxLines 1 the text cannot break, and any overflow is cut with an
        // ellipsis.
        Text(
            addWidgetLabel(language),
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis
        )
    }
}
