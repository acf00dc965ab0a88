/*
 * Builds the CRS platform connection card from SettingsUiState. Four text fields hold local drafts
 * of the base URL, client ID, client secret and redirect URI, while the direction and preference
 * choices go out at once as SettingsEvent values. The drafts leave the card only when save or
 * connect is pressed, each passing all four values in the same order; sync and disconnect take no
 * arguments. Every action button is disabled while crsPlatformActionInProgress is true. The
 * connection lines come from CrsPlatformConnectionLines, which other screens call as well.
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.garverex.app.data.localisation.StringKey
import com.garverex.app.domain.model.CrsPlatformSyncState
import com.garverex.app.domain.model.CrsSyncDirection
import com.garverex.app.domain.model.CrsSyncPreference
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.presentation.event.SettingsEvent
import com.garverex.app.presentation.state.SettingsUiState
import com.garverex.app.ui.localisation.LocalStrings
import com.garverex.app.util.DateUtils

/**
 * CRS platform setup: the four connection fields are local drafts, passed to save and connect;
 * direction and preference are sent as events; then the connection state, status and actions.
 */
@Composable
internal fun CrsPlatformSetupCard(
    uiState: SettingsUiState,
    onEvent: (SettingsEvent) -> Unit,
    onSaveCrsPlatformDraft: (String, String, String, String) -> Unit,
    onConnectCrsPlatform: (String, String, String, String) -> Unit,
    onSyncCrsPlatform: () -> Unit,
    onDisconnectCrsPlatform: () -> Unit
) {
    val strings = LocalStrings.current
    val language = uiState.language
    val sync = uiState.crsPlatformSyncState
    // Each draft is keyed on its saved value. Edits stay local across recompositions, but whenever
    // the saved value in the state changes, the draft is reset to it and any unsaved typing in
    // that field is dropped.
    val baseUrl = remember(uiState.platformBaseUrl) { mutableStateOf(uiState.platformBaseUrl) }
    val clientId = remember(uiState.platformClientId) { mutableStateOf(uiState.platformClientId) }
    val clientSecret = remember(uiState.platformClientSecret) { mutableStateOf(uiState.platformClientSecret) }
    val redirectUri = remember(uiState.platformRedirectUri) { mutableStateOf(uiState.platformRedirectUri) }
    // One flag gates all four action buttons, so none of them can be pressed while an action runs.
    val busy = uiState.crsPlatformActionInProgress

    Card(modifier = Modifier.fillMaxWidth().testTag("crs_platform_setup_card")) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(strings.get(StringKey.LABEL_CRS_PLATFORM_SETUP, language), style = MaterialTheme.typography.titleMedium)
            Text(sync.detail, style = MaterialTheme.typography.bodyMedium)
            PlatformField(strings.get(StringKey.LABEL_PLATFORM_BASE_URL, language), baseUrl, "crs_base_url")
            PlatformField(strings.get(StringKey.LABEL_PLATFORM_CLIENT_ID, language), clientId, "crs_client_id")
            // The secret field masks its characters on screen; the draft still holds the plain
            // text that is passed to the callbacks.
            PlatformField(strings.get(StringKey.LABEL_PLATFORM_CLIENT_SECRET, language), clientSecret, "crs_client_secret", secret = true)
            PlatformField(strings.get(StringKey.LABEL_PLATFORM_REDIRECT_URI, language), redirectUri, "crs_redirect_uri")
            // Options are built from CrsSyncDirection.entries in order, so the chosen index maps
            // back to the same entry through entries[it]. Reordering one list without the other
            // would select the wrong value; the preference choice below relies on the same
            // mapping.
            ChoiceSection(
                label = strings.get(StringKey.LABEL_PLATFORM_SYNC_DIRECTION, language),
                options = CrsSyncDirection.entries.map { strings.crsSyncDirectionLabel(it, language) },
                selectedIndex = CrsSyncDirection.entries.indexOf(uiState.platformSyncDirection),
                onSelect = { onEvent(SettingsEvent.UpdatePlatformSyncDirection(CrsSyncDirection.entries[it])) }
            )
            ChoiceSection(
                label = strings.get(StringKey.LABEL_PLATFORM_SYNC_PREFERENCE, language),
                options = CrsSyncPreference.entries.map { strings.crsSyncPreferenceLabel(it, language) },
                selectedIndex = CrsSyncPreference.entries.indexOf(uiState.platformSyncPreference),
                onSelect = { onEvent(SettingsEvent.UpdatePlatformSyncPreference(CrsSyncPreference.entries[it])) }
            )
            // The enabled or disabled text follows sync.connected alone, whether or not an action
            // is in progress.
            Text(
                strings.get(if (sync.connected) StringKey.STATUS_ENABLED else StringKey.STATUS_DISABLED, language),
                style = MaterialTheme.typography.labelLarge
            )
            CrsPlatformConnectionLines(sync, language)
            // Save and connect read the draft values at click time, in the order base URL, client
            // ID, client secret, redirect URI. All four are plain strings, so this order must
            // match the caller's parameter order.
            OutlinedButton(
                onClick = { onSaveCrsPlatformDraft(baseUrl.value, clientId.value, clientSecret.value, redirectUri.value) },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().testTag("crs_save")
            ) { ActionLabelText(saveDetailsLabel(language)) }
            Button(
                onClick = { onConnectCrsPlatform(baseUrl.value, clientId.value, clientSecret.value, redirectUri.value) },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().testTag("crs_connect")
            ) { ActionLabelText(strings.get(StringKey.ACTION_CONNECT_CRS_PLATFORM, language)) }
            OutlinedButton(
                onClick = onSyncCrsPlatform,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().testTag("crs_sync")
            ) { ActionLabelText(strings.get(StringKey.ACTION_SYNC_CRS_PLATFORM, language)) }
            OutlinedButton(
                onClick = onDisconnectCrsPlatform,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().testTag("crs_disconnect")
            ) { ActionLabelText(strings.get(StringKey.ACTION_DISCONNECT_CRS_PLATFORM, language)) }
            uiState.crsPlatformStatusMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/**
 * The granted scope, the last sync and the last error of the platform connection; shown by this
 * card and by Sources.
 */
@Composable
internal fun CrsPlatformConnectionLines(sync: CrsPlatformSyncState, language: LocalisationLanguage) {
    val strings = LocalStrings.current
    // The scope line is left out when the scope is blank. The last sync line is always shown, and
    // an error, when present, is drawn in the theme's error colour.
    if (sync.tokenScope.isNotBlank()) {
        Text("${strings.get(StringKey.LABEL_PLATFORM_SCOPE, language)}: ${sync.tokenScope}")
    }
    Text("${strings.get(StringKey.LABEL_LAST_SYNC, language)}: ${DateUtils.formatEpoch(sync.lastSyncEpochMillis)}")
    sync.lastError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

@Composable
private fun PlatformField(label: String, draft: MutableState<String>, tag: String, secret: Boolean = false) {
    // The field is controlled by the draft: typing writes into the MutableState and the field
    // displays draft.value, so the draft is the only copy of what was typed.
    OutlinedTextField(
        value = draft.value,
        onValueChange = { draft.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth().testTag(tag)
    )
}

/**
 * An exhaustive when over LocalisationLanguage with literal texts, so a new language needs a
 * branch here too.
 */
private fun saveDetailsLabel(language: LocalisationLanguage): String = when (language) {
    LocalisationLanguage.CZECH -> "Uložit údaje"
    LocalisationLanguage.HUNGARIAN -> "Adatok mentése"
    LocalisationLanguage.SPANISH -> "Guardar datos"
    LocalisationLanguage.ENGLISH -> "Save details"
}
