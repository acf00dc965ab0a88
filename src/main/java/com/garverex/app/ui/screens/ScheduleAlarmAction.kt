/*
 * Passes the alarm time draft to the schedule callback and reads the state on each call, so edits
 * made after construction are included.
 */
package com.garverex.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ScheduleAlarmAction(
    private val onScheduleAlarm: (String) -> Unit,
    private val alarmTargetTimeDraft: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        onScheduleAlarm(alarmTargetTimeDraft.value)
    }
}
