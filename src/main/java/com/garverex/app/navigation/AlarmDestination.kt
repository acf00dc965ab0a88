/*
 * Builds the navigation destination content for the alarm screen. The returned composable lambda
 * ignores its back stack entry and reads settings and dashboard state while it composes. It
 * formats the alarm estimate into preview and window text using the current language and clock
 * style. All other values and callbacks go to AlarmScreen unchanged.
 */
package com.garverex.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry

import com.garverex.app.domain.model.AlarmScheduleEstimate
import com.garverex.app.presentation.state.GarveRexUiState
import com.garverex.app.presentation.state.SettingsUiState
import com.garverex.app.presentation.viewmodel.SettingsViewModel
import com.garverex.app.ui.screens.AlarmScreen

/**
 * The estimate and the three reminder preview strings are captured as plain values when this
 * function is called. settingsState and dashboardState are read inside the lambda instead. So a
 * change to the plain values shows up only if this function is called again, while settings or
 * dashboard changes recompose the screen directly.
 */
internal fun alarmDestination(
    settingsViewModel: SettingsViewModel,
    onAlarmEnabledChange: (Boolean) -> Unit,
    alarmEstimate: AlarmScheduleEstimate?,
    bedtimeReminderPreviewText: String?,
    focusReminderPreviewText: String?,
    restReminderPreviewText: String?,
    onPickAlarmSound: () -> Unit,
    onUseDefaultAlarmSound: () -> Unit,
    onSaveAlarmTargetTime: (String) -> Unit,
    onScheduleAlarm: (String) -> Unit,
    onCancelAlarm: () -> Unit,
    settingsState: State<SettingsUiState>,
    dashboardState: State<GarveRexUiState>,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { _: NavBackStackEntry ->
    AlarmScreen(
        uiState = settingsState.value,
        onEvent = settingsViewModel.settingsEventHandler(),
        onAlarmEnabledChange = onAlarmEnabledChange,
        alarmPreviewText = alarmEstimate?.let {
            // Both estimate texts are null when there is no estimate. Otherwise they use the
            // current language and 24-hour setting from settings.
            buildAlarmPreviewText(
                estimate = it,
                language = settingsState.value.language,
                use24HourTime = settingsState.value.use24HourTime,
            )
        },
        alarmWindowText = alarmEstimate?.let {
            // Uses the same formatting inputs as the preview, so both lines match in language and
            // clock style.
            buildAlarmWindowText(
                estimate = it,
                language = settingsState.value.language,
                use24HourTime = settingsState.value.use24HourTime,
            )
        },
        bedtimeSuggestionText = dashboardState.value.suggestedBedtime,
        bedtimeReminderPreviewText = bedtimeReminderPreviewText,
        focusReminderPreviewText = focusReminderPreviewText,
        restReminderPreviewText = restReminderPreviewText,
        onPickAlarmSound = onPickAlarmSound,
        onUseDefaultAlarmSound = onUseDefaultAlarmSound,
        onSaveAlarmTargetTime = onSaveAlarmTargetTime,
        onScheduleAlarm = onScheduleAlarm,
        onCancelAlarm = onCancelAlarm,
    )
}
