/*
 * Shows an already resolved alarm sound label as action text inside a row slot.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal data class PickAlarmSoundLabel(
    private val label: String
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        ActionLabelText(label)
    }
}
