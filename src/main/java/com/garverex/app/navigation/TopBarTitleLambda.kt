/*
 * Draws the top bar title on one line and cuts text that does not fit with an ellipsis.
 */
package com.garverex.app.navigation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

private class TopBarTitleLambda(
    private val title: String,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = title,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
