/*
 * Wraps MotionSensorSetupCard as a lazy list item. It passes the captured uiState and the
 * permission callback straight through and ignores the LazyItemScope argument.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garverex.app.presentation.state.SettingsUiState

internal class SettingsMotionSensorSetupItem(
    private val uiState: SettingsUiState,
    private val onRequestMotionPermission: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        MotionSensorSetupCard(uiState, onRequestMotionPermission)
    }
}
