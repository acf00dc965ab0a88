/*
 * Builds the sources destination content. SourceUiState supplies the screen's main state, while
 * the progress flags and status messages for Health Connect, motion permission and the CRS
 * platform come from SettingsUiState. Most callbacks pass through unchanged. The connect callback
 * is wrapped so that it pulls its four connection values from settings.
 */
package com.garverex.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry

import com.garverex.app.presentation.state.SettingsUiState
import com.garverex.app.presentation.state.SourceUiState
import com.garverex.app.ui.screens.SourcesScreen

/**
 * settingsState is used in two ways: it is read directly for the status fields and also passed on
 * to the connect action.
 */
internal fun sourcesDestination(
    onHealthConnectAction: () -> Unit,
    openHealthConnectAccess: () -> Unit,
    onRequestMotionPermission: () -> Unit,
    onConnectCrsPlatform: (String, String, String, String) -> Unit,
    settingsState: State<SettingsUiState>,
    onSyncCrsPlatform: () -> Unit,
    onDisconnectCrsPlatform: () -> Unit,
    sourcesState: State<SourceUiState>,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { _: NavBackStackEntry ->
    SourcesScreen(
        state = sourcesState.value,
        onHealthConnectAction = onHealthConnectAction,
        onOpenHealthConnectAccess = openHealthConnectAccess,
        onRequestMotionPermission = onRequestMotionPermission,
        onConnectCrsPlatform = remember(onConnectCrsPlatform, settingsState) {
            // remember keeps one wrapper across recompositions as long as the callback and the
            // State object stay the same. Editing settings does not require a new wrapper, because
            // the wrapper reads the values only when it is invoked.
            connectCrsPlatformAction(onConnectCrsPlatform, settingsState)
        },
        onSyncCrsPlatform = onSyncCrsPlatform,
        onDisconnectCrsPlatform = onDisconnectCrsPlatform,
        healthConnectActionInProgress = settingsState.value.healthConnectActionInProgress,
        healthConnectStatusMessage = settingsState.value.healthConnectStatusMessage,
        motionPermissionInProgress = settingsState.value.motionPermissionActionInProgress,
        motionStatusMessage = settingsState.value.motionSensorStatusMessage,
        crsPlatformActionInProgress = settingsState.value.crsPlatformActionInProgress,
        crsPlatformStatusMessage = settingsState.value.crsPlatformStatusMessage,
    )
}
