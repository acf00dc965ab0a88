/*
 * Places the lock-screen bio-time card as one item in a lazy list and passes the whole settings UI
 * state and the event callback to LockScreenBioTimeCard unchanged.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garverex.app.presentation.event.SettingsEvent
import com.garverex.app.presentation.state.SettingsUiState

internal class SettingsScreenLockScreenBioTimeItem(
    private val uiState: SettingsUiState,
    private val onEvent: (SettingsEvent) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        LockScreenBioTimeCard(
            uiState = uiState,
            onEvent = onEvent
        )
    }
}
