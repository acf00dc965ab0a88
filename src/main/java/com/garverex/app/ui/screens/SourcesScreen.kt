/*
 * Renders the data sources page as a LazyColumn: a title, one card per entry in state.sources,
 * then fixed cards for Health Connect setup, the motion sensor and CRS platform sync. Every card
 * goes through SourceSection, which supplies the Card, padding, spacing and title, while the
 * caller's content fills the column. Buttons call the given callbacks directly and are disabled
 * while the matching in-progress flag is true. The flags and status messages are parameters rather
 * than part of SourceUiState, so the caller decides when an action counts as running. The screen
 * holds no state of its own.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.garverex.app.data.localisation.StringKey
import com.garverex.app.presentation.state.SourceUiState
import com.garverex.app.ui.localisation.LocalStrings
import com.garverex.app.util.DateUtils

/**
 * Data sources: each source's status, detail, last sync and quality contribution, then the Health
 * Connect, motion sensor and CRS platform sections with their actions. Progress flags and status
 * texts come from the caller.
 */
@Composable
fun SourcesScreen(
    state: SourceUiState,
    onHealthConnectAction: () -> Unit,
    onOpenHealthConnectAccess: () -> Unit,
    onRequestMotionPermission: () -> Unit,
    onConnectCrsPlatform: () -> Unit,
    onSyncCrsPlatform: () -> Unit,
    onDisconnectCrsPlatform: () -> Unit,
    healthConnectActionInProgress: Boolean,
    healthConnectStatusMessage: String?,
    motionPermissionInProgress: Boolean,
    motionStatusMessage: String?,
    crsPlatformActionInProgress: Boolean,
    crsPlatformStatusMessage: String?,
    modifier: Modifier = Modifier
) {
    // The language comes from the source state rather than a parameter, so all labels follow
    // state.activeLanguage.
    val strings = LocalStrings.current
    val language = state.activeLanguage

    // The fixed setup cards come after the per-source cards, so they always sit below however many
    // sources there are.
    LazyColumn(
        modifier = modifier.fillMaxSize().testTag("sources_list"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { Text(strings.get(StringKey.LABEL_DATA_SOURCES, language), style = MaterialTheme.typography.titleLarge) }
        // The items have no key, so Compose identifies them by position. An empty list shows no
        // source cards, but the setup cards below still appear.
        items(state.sources) { source ->
            SourceSection(tag = "source:${source.type.name}", title = strings.dataSourceLabel(source.type, language)) {
                // Two independent flags are joined by a middle dot, so a source can show as
                // enabled but unavailable, or disabled but available.
                Text(
                    strings.get(if (source.enabled) StringKey.STATUS_ENABLED else StringKey.STATUS_DISABLED, language) +
                        " · " +
                        strings.get(if (source.available) StringKey.STATUS_AVAILABLE else StringKey.STATUS_UNAVAILABLE, language),
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.testTag("source_status:${source.type.name}")
                )
                // Blank details are skipped here, while the setup cards below draw their detail
                // text even when it is blank.
                if (source.detail.isNotBlank()) Text(source.detail, style = MaterialTheme.typography.bodyMedium)
                Text("${strings.get(StringKey.LABEL_LAST_SYNC, language)}: ${DateUtils.formatEpoch(source.lastSyncEpochMillis)}")
                // The contribution is printed with its default string form, with no formatting or
                // rounding.
                Text("${strings.get(StringKey.LABEL_QUALITY_CONTRIBUTION, language)}: ${source.qualityContribution}")
            }
        }
        item {
            val setup = state.healthConnectSetupState
            SourceSection(tag = "sources_health_connect", title = strings.get(StringKey.LABEL_HEALTH_CONNECT_SETUP, language)) {
                Text(setup.detail, style = MaterialTheme.typography.bodyMedium)
                // A null key means there is no recommended action, and the primary button is left
                // out entirely.
                val actionKey = healthConnectActionKey(setup.recommendedAction)
                if (actionKey != null) {
                    // The button passes no argument, so which Health Connect action runs is up to
                    // the caller, and the label reflects only the recommended action.
                    Button(
                        onClick = onHealthConnectAction,
                        enabled = !healthConnectActionInProgress,
                        modifier = Modifier.fillMaxWidth().testTag("sources_health_connect_action")
                    ) { ActionLabelText(strings.get(actionKey, language)) }
                }
                // The access button is always shown and shares the same progress flag, so both
                // buttons disable together while an action runs.
                OutlinedButton(
                    onClick = onOpenHealthConnectAccess,
                    enabled = !healthConnectActionInProgress,
                    modifier = Modifier.fillMaxWidth().testTag("sources_health_connect_access")
                ) { ActionLabelText(strings.get(StringKey.ACTION_OPEN_HEALTH_CONNECT_ACCESS, language)) }
                healthConnectStatusMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        }
        item {
            SourceSection(tag = "sources_motion", title = strings.get(StringKey.LABEL_MOTION_SENSOR, language)) {
                // The shared detail block gets this screen's own flag and message rather than the
                // settings state's.
                MotionSensorDetails(
                    motion = state.motionSensorState,
                    language = language,
                    actionInProgress = motionPermissionInProgress,
                    statusMessage = motionStatusMessage,
                    onRequestMotionPermission = onRequestMotionPermission
                )
            }
        }
        item {
            val crs = state.crsPlatformSyncState
            SourceSection(tag = "sources_crs_platform", title = strings.get(StringKey.LABEL_PLATFORM_SYNC, language)) {
                Text(crs.detail, style = MaterialTheme.typography.bodyMedium)
                CrsPlatformConnectionLines(crs, language)
                // All three CRS buttons are shown whatever the connection state, and they share
                // one flag, so any running action disables all three.
                Button(
                    onClick = onConnectCrsPlatform,
                    enabled = !crsPlatformActionInProgress,
                    modifier = Modifier.fillMaxWidth().testTag("sources_crs_connect")
                ) { ActionLabelText(strings.get(StringKey.ACTION_CONNECT_CRS_PLATFORM, language)) }
                OutlinedButton(
                    onClick = onSyncCrsPlatform,
                    enabled = !crsPlatformActionInProgress,
                    modifier = Modifier.fillMaxWidth().testTag("sources_crs_sync")
                ) { ActionLabelText(strings.get(StringKey.ACTION_SYNC_CRS_PLATFORM, language)) }
                OutlinedButton(
                    onClick = onDisconnectCrsPlatform,
                    enabled = !crsPlatformActionInProgress,
                    modifier = Modifier.fillMaxWidth().testTag("sources_crs_disconnect")
                ) { ActionLabelText(strings.get(StringKey.ACTION_DISCONNECT_CRS_PLATFORM, language)) }
                // The caller's CRS message is shown under the buttons only while it is non-null.
                crsPlatformStatusMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
}

/**
 * Wraps a section in a full-width Card with a title above the caller's content. The content lambda
 * has no ColumnScope receiver, but it is emitted inside the Column, so its children still stack
 * with 6 dp spacing under the title.
 */
@Composable
private fun SourceSection(tag: String, title: String, content: @Composable () -> Unit) {
    // The tag goes on the Card itself, so tests find the whole section, including the title, under
    // the caller's tag.
    Card(modifier = Modifier.fillMaxWidth().testTag(tag)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}
