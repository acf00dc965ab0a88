/*
 * Wraps the alarm setup card as a lazy list item. The constructor captures the settings state, the
 * preview and suggestion texts and the alarm callbacks, and invoke passes all fourteen of them by
 * name and unchanged to AlarmSetupCard.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.garverex.app.presentation.event.SettingsEvent
import com.garverex.app.presentation.state.SettingsUiState

@Suppress("FunctionName")
internal class AlarmSetupItem(
    private val uiState: SettingsUiState,
    private val onEvent: (SettingsEvent) -> Unit,
    private val onAlarmEnabledChange: (Boolean) -> Unit,
    private val alarmPreviewText: String?,
    private val alarmWindowText: String?,
    private val bedtimeSuggestionText: String,
    private val bedtimeReminderPreviewText: String?,
    private val focusReminderPreviewText: String?,
    private val restReminderPreviewText: String?,
    private val onPickAlarmSound: () -> Unit,
    private val onUseDefaultAlarmSound: () -> Unit,
    private val onSaveAlarmTargetTime: (String) -> Unit,
    private val onScheduleAlarm: (String) -> Unit,
    private val onCancelAlarm: () -> Unit
) {
    /**
     * Every value is fixed when the item is built, so a changed uiState or preview text appears
     * only after a new instance is created and invoked. The nullable preview texts reach
     * AlarmSetupCard as null, while bedtimeSuggestionText is always a string.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        AlarmSetupCard(
            uiState = uiState, onEvent = onEvent, onAlarmEnabledChange = onAlarmEnabledChange,
            alarmPreviewText = alarmPreviewText, alarmWindowText = alarmWindowText,
            bedtimeSuggestionText = bedtimeSuggestionText,
            bedtimeReminderPreviewText = bedtimeReminderPreviewText,
            focusReminderPreviewText = focusReminderPreviewText,
            restReminderPreviewText = restReminderPreviewText,
            onPickAlarmSound = onPickAlarmSound, onUseDefaultAlarmSound = onUseDefaultAlarmSound,
            onSaveAlarmTargetTime = onSaveAlarmTargetTime, onScheduleAlarm = onScheduleAlarm,
            onCancelAlarm = onCancelAlarm
        )
    }
}
