/*
 * Lays out the whole settings page as one LazyColumn and forwards the state and callbacks into
 * per-section builders. Each builder returns something invoked with the current scope through the
 * trailing (this). Capitalised ones are wrapped in item {} here, and the lower-case ones are
 * called directly on the LazyListScope rather than inside an item. Two sections are conditional:
 * the manual chronotype choice appears only in MANUAL mode, and the app-update section only when
 * showDirectAppUpdates is set. The screen keeps no state of its own, and the list order below is
 * the on-screen order.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.garverex.app.domain.model.ChronotypeMode
import com.garverex.app.presentation.event.SettingsEvent
import com.garverex.app.presentation.state.SettingsUiState
import com.garverex.app.ui.localisation.LocalStrings

/**
 * Settings as one list of the settings items: chronotype, alarm, lock screen, sources and their
 * setup cards, CRS platform, privacy, clock, debug, theme, language, retention, app update, reset
 * and About. Every value comes from [state]; every change goes out through [onEvent] or the
 * callbacks.
 */
@Composable
fun SettingsScreen(
    state: SettingsUiState,
    onEvent: (SettingsEvent) -> Unit,
    onAlarmEnabledChange: (Boolean) -> Unit,
    alarmPreviewText: String?,
    alarmWindowText: String?,
    bedtimeSuggestionText: String,
    bedtimeReminderPreviewText: String?,
    focusReminderPreviewText: String?,
    restReminderPreviewText: String?,
    onPickAlarmSound: () -> Unit,
    onUseDefaultAlarmSound: () -> Unit,
    onSaveAlarmTargetTime: (String) -> Unit,
    onScheduleAlarm: (String) -> Unit,
    onCancelAlarm: () -> Unit,
    onRequestMotionPermission: () -> Unit,
    onHealthConnectAction: () -> Unit,
    openHealthConnectAccess: () -> Unit,
    onDisconnectHealthConnect: () -> Unit,
    onSaveCrsPlatformDraft: (String, String, String, String) -> Unit,
    onConnectCrsPlatform: (String, String, String, String) -> Unit,
    onSyncCrsPlatform: () -> Unit,
    onDisconnectCrsPlatform: () -> Unit,
    onCheckForAppUpdate: () -> Unit,
    onOpenAppUpdateDownload: () -> Unit,
    onAllowAppInstallPermission: () -> Unit,
    onOpenDownloads: () -> Unit,
    onOpenAppUpdatePage: () -> Unit,
    onOpenAboutPage: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The strings table and language are read once here and passed to every builder that needs
    // localised text.
    val strings = LocalStrings.current
    val language = state.language

    // contentPadding keeps the first and last items off the screen edges while still letting them
    // scroll under them.
    LazyColumn(
        modifier = modifier.fillMaxSize().testTag("settings_list"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item { SettingsScreenChronotypeItem(strings, language, state, onEvent)(this) }
        // This is re-evaluated on each recomposition, so switching the chronotype mode adds or
        // removes the manual choice at once.
        if (state.chronotypeMode == ChronotypeMode.MANUAL) {
            manualChronotypeChoiceItem(strings, language, state, onEvent)(this)
        }
        item {
            // The alarm section is the only one given the caller's preview and suggestion texts.
            // Null previews are passed through unchanged, and the alarm's enable switch goes to
            // its own callback rather than onEvent.
            AlarmSetupItem(
                uiState = state, onEvent = onEvent, onAlarmEnabledChange = onAlarmEnabledChange,
                alarmPreviewText = alarmPreviewText, alarmWindowText = alarmWindowText,
                bedtimeSuggestionText = bedtimeSuggestionText,
                bedtimeReminderPreviewText = bedtimeReminderPreviewText,
                focusReminderPreviewText = focusReminderPreviewText,
                restReminderPreviewText = restReminderPreviewText,
                onPickAlarmSound = onPickAlarmSound, onUseDefaultAlarmSound = onUseDefaultAlarmSound,
                onSaveAlarmTargetTime = onSaveAlarmTargetTime, onScheduleAlarm = onScheduleAlarm,
                onCancelAlarm = onCancelAlarm
            )(this)
        }
        item { SettingsScreenLockScreenBioTimeItem(state, onEvent)(this) }
        // The Health Connect switch and its setup card are separate items, so each one recomposes
        // on its own.
        item { SettingsHealthConnectToggleItem(strings, language, state, onEvent)(this) }
        item {
            // The setup builder takes language before strings, which is the reverse of the toggle
            // builders, so keep the argument order when editing.
            SettingsHealthConnectSetupItem(
                language, strings, state,
                onHealthConnectAction, openHealthConnectAccess, onDisconnectHealthConnect
            )(this)
        }
        item { SettingsFitbitToggleItem(strings, language, state, onEvent)(this) }
        item { SettingsLightSensorToggleItem(strings, language, state, onEvent)(this) }
        item { SettingsMotionSensorToggleItem(strings, language, state, onEvent)(this) }
        // Only the permission callback is passed in; the motion card reads its progress flag and
        // message from state.
        item { SettingsMotionSensorSetupItem(state, onRequestMotionPermission)(this) }
        item { SettingsExternalBridgeToggleItem(strings, language, state, onEvent)(this) }
        item { SettingsPlatformSyncToggleItem(strings, language, state, onEvent)(this) }
        item {
            // The four-string draft and connect callbacks are handed through untouched; this
            // screen never builds those strings.
            SettingsCrsPlatformSetupItem(
                state, onEvent, onSaveCrsPlatformDraft, onConnectCrsPlatform,
                onSyncCrsPlatform, onDisconnectCrsPlatform
            )(this)
        }
        item { SettingsPrivacyModeToggleItem(strings, language, state, onEvent)(this) }
        item { SettingsUse24HourToggleItem(strings, language, state, onEvent)(this) }
        item { SettingsDeveloperDebugToggleItem(strings, language, state, onEvent)(this) }
        // These three choice sections are called directly on the list scope, so any items they add
        // sit between the debug toggle and the update section.
        themeModeChoiceItem(strings, language, state, onEvent)(this)
        languageChoiceItem(strings, language, state, onEvent)(this)
        retentionDaysChoiceItem(strings, language, state, onEvent)(this)
        // When showDirectAppUpdates is false, none of the update callbacks are reachable from this
        // screen.
        if (state.showDirectAppUpdates) {
            appUpdateItem(
                state, onEvent, onCheckForAppUpdate, onOpenAppUpdateDownload,
                onAllowAppInstallPermission, onOpenDownloads, onOpenAppUpdatePage
            )(this)
        }
        item { ResetLocalDataItem(onEvent, strings, language)(this) }
        item { SettingsAboutItem(onOpenAboutPage, strings, language)(this) }
        // The general status message is added as the last item only while it is non-null, so it
        // disappears when the state clears it.
        state.generalStatusMessage?.let { message -> item { MessageItem(message)(this) } }
    }
}
