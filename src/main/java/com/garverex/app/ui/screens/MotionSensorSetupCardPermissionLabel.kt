/*
 * Holds the permission label string and, when invoked as a composable inside a RowScope, renders
 * it through ActionLabelText.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal class MotionSensorSetupCardPermissionLabel(
    private val permissionLabel: String
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        ActionLabelText(permissionLabel)
    }
}
