/*
 * Shows the alarm settings as a vertically scrolling list that holds a single setup card. The
 * screen keeps no state and formats nothing: the UI state, the pre-built preview texts and every
 * callback pass straight into AlarmSetupCard, which renders them and reports user actions back
 * through those callbacks.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garverex.app.presentation.event.SettingsEvent
import com.garverex.app.presentation.state.SettingsUiState

/**
 * The nullable preview texts are passed on as they are, so the card receives null whenever the
 * caller has nothing to preview.
 */
@Composable
fun AlarmScreen(
    uiState: SettingsUiState,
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
    modifier: Modifier = Modifier
) {
    // The caller's modifier sizes and positions only this list. The 14dp spacing goes between
    // items, so it has no visible effect while the list holds one item.
    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            // Each parameter except modifier is forwarded under the same name, so adding a
            // parameter here also means adding it to AlarmSetupCard.
            AlarmSetupCard(
                uiState = uiState,
                onEvent = onEvent,
                onAlarmEnabledChange = onAlarmEnabledChange,
                alarmPreviewText = alarmPreviewText,
                alarmWindowText = alarmWindowText,
                bedtimeSuggestionText = bedtimeSuggestionText,
                bedtimeReminderPreviewText = bedtimeReminderPreviewText,
                focusReminderPreviewText = focusReminderPreviewText,
                restReminderPreviewText = restReminderPreviewText,
                onPickAlarmSound = onPickAlarmSound,
                onUseDefaultAlarmSound = onUseDefaultAlarmSound,
                onSaveAlarmTargetTime = onSaveAlarmTargetTime,
                onScheduleAlarm = onScheduleAlarm,
                onCancelAlarm = onCancelAlarm
            )
        }
    }
}
