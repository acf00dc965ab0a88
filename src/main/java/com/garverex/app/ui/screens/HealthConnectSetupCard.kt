/*
 * Shows the Health Connect setup card from values the caller has already resolved and localised,
 * plus diagnostic lines that healthConnectDiagnosticLines builds from SettingsUiState. The card
 * keeps one piece of local state, whether diagnostics are expanded; every other action is a
 * callback. All three action buttons are disabled together while actionInProgress is true.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.presentation.state.SettingsUiState
import com.garverex.app.util.DateUtils

/**
 * Health Connect setup: its detail, the recommended action (none when [actionLabel] is null), app
 * access, disconnect, the status, and diagnostics that start hidden.
 */
@Composable
internal fun HealthConnectSetupCard(
    language: LocalisationLanguage,
    title: String,
    diagnosticsTitle: String,
    detail: String,
    diagnosticLines: List<String>,
    actionLabel: String?,
    onHealthConnectAction: () -> Unit,
    accessActionLabel: String,
    onOpenAccess: () -> Unit,
    disconnectLabel: String,
    onDisconnectHealthConnect: () -> Unit,
    actionInProgress: Boolean,
    statusMessage: String?
) {
    // remember without keys keeps one holder for as long as the card stays in composition. The
    // expanded choice therefore survives recomposition but starts hidden again when the card
    // re-enters composition.
    val showDiagnostics = remember { HealthConnectSetupCardShowDiagnostics() }
    Card(modifier = Modifier.fillMaxWidth().testTag("health_connect_setup_card")) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(detail, style = MaterialTheme.typography.bodyMedium)
            // With a null label the primary button is left out, while the access and disconnect
            // buttons stay.
            if (actionLabel != null) {
                Button(
                    onClick = onHealthConnectAction,
                    enabled = !actionInProgress,
                    modifier = Modifier.fillMaxWidth().testTag("health_connect_action")
                ) { HealthConnectSetupCardActionLabel(actionLabel)(this) }
            }
            OutlinedButton(
                onClick = onOpenAccess,
                enabled = !actionInProgress,
                modifier = Modifier.fillMaxWidth().testTag("health_connect_access")
            ) { HealthConnectSetupCardSecondaryActionLabel(accessActionLabel)(this) }
            OutlinedButton(
                onClick = onDisconnectHealthConnect,
                enabled = !actionInProgress,
                modifier = Modifier.fillMaxWidth().testTag("health_connect_disconnect")
            ) { HealthConnectSetupCardDisconnectLabel(disconnectLabel)(this) }
            statusMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            // The button flips the flag; its label helper is passed the language and the holder.
            TextButton(onClick = { showDiagnostics.value = !showDiagnostics.value }) {
                HealthConnectSetupCardDiagnosticsLabel(language, showDiagnostics)(this)
            }
            if (showDiagnostics.value) {
                Text(diagnosticsTitle, style = MaterialTheme.typography.titleSmall)
                diagnosticLines.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
}

/**
 * Technical lines for the diagnostics section, from the setup state and the last action.
 */
internal fun healthConnectDiagnosticLines(uiState: SettingsUiState): List<String> {
    val setup = uiState.healthConnectSetupState
    // Lines are fixed English text, not localised, and are built in a set order. The SDK status
    // shows - when it is null.
    return buildList {
        add("Availability: ${setup.availability}")
        add("SDK status: ${setup.sdkStatus ?: "-"}")
        // These lines are optional: the provider appears only when its package name is non-blank,
        // and the error and last action only when they are non-null.
        if (setup.providerPackageName.isNotBlank()) add("Provider: ${setup.providerPackageName}")
        // Granted over required, for example 3/5 when three of five required permissions are
        // granted.
        add("Permissions: ${setup.grantedPermissionCount}/${setup.requiredPermissions.size}")
        add("Last sync: ${DateUtils.formatEpoch(setup.lastSyncEpochMillis)}")
        add("Refresh requested: ${DateUtils.formatEpoch(setup.lastRefreshRequestedAtEpochMillis)}")
        add("Refresh completed: ${DateUtils.formatEpoch(setup.lastRefreshCompletedAtEpochMillis)}")
        setup.lastError?.let { add("Last error: $it") }
        uiState.healthConnectLastActionLabel?.let {
            // The last action line pairs the label with its formatted time.
            add("Last action: $it (${DateUtils.formatEpoch(uiState.healthConnectLastActionAtEpochMillis)})")
        }
    }
}
