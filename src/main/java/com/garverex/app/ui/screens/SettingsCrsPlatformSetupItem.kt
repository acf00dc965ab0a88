/*
 * Wraps the CRS platform setup card as a settings list item. The constructor captures the screen
 * state and five callbacks, and invoke hands all of them unchanged to CrsPlatformSetupCard, so the
 * card decides when each callback fires.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garverex.app.presentation.event.SettingsEvent
import com.garverex.app.presentation.state.SettingsUiState

internal class SettingsCrsPlatformSetupItem(
    private val uiState: SettingsUiState,
    private val onEvent: (SettingsEvent) -> Unit,
    private val onSaveCrsPlatformDraft: (String, String, String, String) -> Unit,
    private val onConnectCrsPlatform: (String, String, String, String) -> Unit,
    private val onSyncCrsPlatform: () -> Unit,
    private val onDisconnectCrsPlatform: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Keep the named arguments here. The draft-saving and connecting callbacks share the same
        // four-String signature, so passing them by position could swap them without a compile
        // error.
        CrsPlatformSetupCard(
            uiState = uiState,
            onEvent = onEvent,
            onSaveCrsPlatformDraft = onSaveCrsPlatformDraft,
            onConnectCrsPlatform = onConnectCrsPlatform,
            onSyncCrsPlatform = onSyncCrsPlatform,
            onDisconnectCrsPlatform = onDisconnectCrsPlatform
        )
    }
}
