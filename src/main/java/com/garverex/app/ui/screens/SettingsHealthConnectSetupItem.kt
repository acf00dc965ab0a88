/*
 * Builds the Health Connect setup card for the settings list and maps the recommended setup action
 * to a button caption. Titles and labels come from the StringsProvider for the captured language.
 * Detail text, diagnostic lines, the in-progress flag and the status message come from uiState.
 * The three callbacks are handed straight to the card without wrapping.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garverex.app.data.localisation.StringKey
import com.garverex.app.data.localisation.StringsProvider
import com.garverex.app.domain.model.HealthConnectAction
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.presentation.state.SettingsUiState

/**
 * Lazy list item content for Health Connect setup, called from inside item(). Everything is
 * captured at construction, so a changed uiState needs a new instance.
 */
internal class SettingsHealthConnectSetupItem(
    private val language: LocalisationLanguage,
    private val strings: StringsProvider,
    private val uiState: SettingsUiState,
    private val onHealthConnectAction: () -> Unit,
    private val onOpenHealthConnectAccess: () -> Unit,
    private val onDisconnectHealthConnect: () -> Unit,
) {
    /**
     * The scope is passed in and not used.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // When healthConnectActionKey returns null, the ?.let skips the lookup and the card gets a
        // null actionLabel. For example, a recommended action of NONE produces no main action
        // caption.
        HealthConnectSetupCard(
            language = language,
            title = strings.get(StringKey.LABEL_HEALTH_CONNECT_SETUP, language),
            diagnosticsTitle = strings.get(StringKey.LABEL_HEALTH_CONNECT_DIAGNOSTICS, language),
            detail = uiState.healthConnectSetupState.detail,
            diagnosticLines = healthConnectDiagnosticLines(uiState),
            actionLabel = healthConnectActionKey(uiState.healthConnectSetupState.recommendedAction)
                ?.let { strings.get(it, language) },
            onHealthConnectAction = onHealthConnectAction,
            accessActionLabel = strings.get(StringKey.ACTION_OPEN_HEALTH_CONNECT_ACCESS, language),
            onOpenAccess = onOpenHealthConnectAccess,
            disconnectLabel = strings.get(StringKey.ACTION_DISCONNECT_HEALTH_CONNECT, language),
            onDisconnectHealthConnect = onDisconnectHealthConnect,
            actionInProgress = uiState.healthConnectActionInProgress,
            statusMessage = uiState.healthConnectStatusMessage,
        )
    }
}

/**
 * The caption of the recommended Health Connect action's button, shown in Settings and Sources.
 */
internal fun healthConnectActionKey(action: HealthConnectAction): StringKey? = when (action) {
    // This when is an expression over the enum, so it must cover every HealthConnectAction value.
    // A value added later will not compile until it is mapped here.
    HealthConnectAction.OPEN_PROVIDER_SETUP -> StringKey.ACTION_INSTALL_HEALTH_CONNECT
    // Both cases give a null caption. The access button stays available through the separate
    // accessActionLabel that invoke always passes.
    HealthConnectAction.OPEN_APP_ACCESS, HealthConnectAction.NONE -> null
    HealthConnectAction.REQUEST_PERMISSIONS -> StringKey.ACTION_GRANT_HEALTH_PERMISSIONS
    HealthConnectAction.REFRESH -> StringKey.ACTION_REFRESH_HEALTH_CONNECT
}
