/*
 * Wraps the CRS platform connect callback in a no-argument action that takes its connection values
 * from settings state.
 */
package com.garverex.app.navigation

import androidx.compose.runtime.State

import com.garverex.app.presentation.state.SettingsUiState

/**
 * The four values are read each time the action runs, not when it is built, so it sends whatever
 * settings hold at that moment. All four are Strings, so their order must match the callback's
 * parameter order.
 */
internal fun connectCrsPlatformAction(
    onConnectCrsPlatform: (String, String, String, String) -> Unit,
    settingsState: State<SettingsUiState>,
) = { onConnectCrsPlatform(
            settingsState.value.platformBaseUrl,
            settingsState.value.platformClientId,
            settingsState.value.platformClientSecret,
            settingsState.value.platformRedirectUri,
        ) }
