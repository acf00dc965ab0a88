/*
 * Shows a caller-supplied wake target label, already resolved, as action text in a row slot.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal data class SelectedWakeTargetLabel(
    private val label: String
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        ActionLabelText(label)
    }
}
