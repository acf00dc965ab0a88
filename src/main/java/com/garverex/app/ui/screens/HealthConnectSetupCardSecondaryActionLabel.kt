/*
 * Holds the secondary action label string and, when invoked as a composable inside a RowScope,
 * renders it through ActionLabelText.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal class HealthConnectSetupCardSecondaryActionLabel(
    private val secondaryActionLabel: String
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        ActionLabelText(secondaryActionLabel)
    }
}
