/*
 * Produces a LazyListScope extension lambda that adds one item showing AppUpdateCard for the given
 * SettingsUiState. Only the auto-check toggle is wrapped into a SettingsEvent and sent through
 * onEvent. The other callbacks are passed to the card unchanged.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import com.garverex.app.presentation.event.SettingsEvent
import com.garverex.app.presentation.state.SettingsUiState

/**
 * Nothing is added to a list until the caller runs the returned lambda inside a lazy list scope.
 */
internal fun appUpdateItem(uiState: SettingsUiState, onEvent: (SettingsEvent) -> Unit, onCheckForAppUpdate: () -> Unit, onOpenAppUpdateDownload: () -> Unit, onAllowAppInstallPermission: () -> Unit, onOpenDownloads: () -> Unit, onOpenAppUpdatePage: () -> Unit): LazyListScope.() -> Unit = {
    item {
        AppUpdateCard(
            uiState = uiState,
            onAutoCheckChange = { onEvent(SettingsEvent.UpdateAppUpdateAutoCheck(it)) },
            onCheckForUpdate = onCheckForAppUpdate,
            onOpenDownloadedUpdate = onOpenAppUpdateDownload,
            onAllowInstallation = onAllowAppInstallPermission,
            onOpenDownloads = onOpenDownloads,
            onOpenReleasePage = onOpenAppUpdatePage
        )
    }
}
