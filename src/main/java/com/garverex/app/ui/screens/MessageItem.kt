/*
 * Shows one fixed message string as a Text in a lazy list item, styled with bodyLarge from the
 * current MaterialTheme typography.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("FunctionName")
internal class MessageItem(private val message: String) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(text = message, style = MaterialTheme.typography.bodyLarge)
    }
}
