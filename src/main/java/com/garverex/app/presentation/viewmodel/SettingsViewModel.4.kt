package com.garverex.app.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garverex.app.data.repository.GarveRexRepository
import com.garverex.app.util.DateUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Holds the status text and busy flags for the settings screen, and stores reminder schedules
 * through the repository.
 */
class SettingsViewModel(
    private val repository: GarveRexRepository,
) : ViewModel() {
    private val _healthConnectStatus = MutableStateFlow("")
    private val _healthConnectActionInProgress = MutableStateFlow(false)
    private val _alarmStatus = MutableStateFlow("")
    private val _bedtimeReminderStatus = MutableStateFlow("")
    private val _rhythmGuidanceStatus = MutableStateFlow("")
    private val _motionPermissionActionInProgress = MutableStateFlow(false)
    private val _motionSensorStatus = MutableStateFlow("")
    private val _lockScreenBioTimeStatus = MutableStateFlow("")

    /**
     * Only updates the status text; the new trigger time is not stored here.
     */
    fun onAlarmAutoRescheduled(triggerEpochMillis: Long) {
        _alarmStatus.value = "BioTime alarm updated to stay aligned with the latest estimate. Next alarm: ${DateUtils.formatEpoch(triggerEpochMillis)}."
    }

    fun onAlarmAutoRescheduleSkipped() {
        _alarmStatus.value = "BioTime changed too close to the scheduled alarm, so GarveRex kept the existing wake time to avoid missing it."
    }

    fun onBedtimeReminderScheduled(triggerEpochMillis: Long, suggestedTime: String) {
        // The status message is set only after both repository writes return, so it never
        // announces a reminder before it is stored.
        viewModelScope.launch {
            repository.updateBedtimeReminderSuggestedTime(suggestedTime)
            repository.updateBedtimeReminderScheduledEpoch(triggerEpochMillis)
            _bedtimeReminderStatus.value = "Calm bedtime reminder scheduled for ${DateUtils.formatEpoch(triggerEpochMillis)}."
        }
    }

    fun onBedtimeReminderCancelled() {
        viewModelScope.launch {
            // Only the scheduled epoch is cleared with null; the last suggested time stays stored.
            repository.updateBedtimeReminderScheduledEpoch(null)
            _bedtimeReminderStatus.value = "Calm bedtime reminder cancelled."
        }
    }

    fun onBedtimeReminderPermissionResult(granted: Boolean) {
        _bedtimeReminderStatus.value = if (granted) {
            "Notification permission granted. GarveRex can send calm bedtime reminders."
        } else {
            "Notification permission was not granted. Bedtime reminders stay on, but Android may block them."
        }
    }

    /**
     * The caller's message is shown verbatim and replaces any earlier reminder status.
     */
    fun onBedtimeReminderFailed(message: String) {
        _bedtimeReminderStatus.value = message
    }

    fun onRhythmGuidanceScheduled(
        focusEpochMillis: Long,
        focusTargetTime: String,
        restEpochMillis: Long,
        restTargetTime: String,
    ) {
        // Focus is stored before rest; each pairs an epoch with its target-time text.
        viewModelScope.launch {
            repository.updateRhythmGuidanceFocusSchedule(focusEpochMillis, focusTargetTime)
            repository.updateRhythmGuidanceRestSchedule(restEpochMillis, restTargetTime)
            _rhythmGuidanceStatus.value =
                "Gentle focus and rest reminders scheduled for ${DateUtils.formatEpoch(focusEpochMillis)} and ${DateUtils.formatEpoch(restEpochMillis)}."
        }
    }

    fun onRhythmGuidanceCancelled() {
        viewModelScope.launch {
            // Passing null for both epoch and target time clears the focus and rest schedules; the
            // status is set only after both are cleared.
            repository.updateRhythmGuidanceFocusSchedule(null, null)
            repository.updateRhythmGuidanceRestSchedule(null, null)
            _rhythmGuidanceStatus.value = "Gentle focus and rest reminders cancelled."
        }
    }

    fun onRhythmGuidanceFailed(message: String) {
        _rhythmGuidanceStatus.value = message
    }

    fun onLockScreenBioTimePermissionResult(granted: Boolean) {
        _lockScreenBioTimeStatus.value = if (granted) {
            "Notification permission granted. BioTime can appear on the lock screen."
        } else {
            "Notification permission was not granted. Android may hide the BioTime lock-screen notification."
        }
    }

    fun onLockScreenBioTimeUpdated(message: String) {
        _lockScreenBioTimeStatus.value = message
    }

    fun onMotionPermissionStarted() {
        // Set synchronously, before any coroutine, so the screen shows the request as busy right
        // away; onMotionPermissionResult clears it.
        _motionPermissionActionInProgress.value = true
        _motionSensorStatus.value = "Requesting activity permission for step-based motion timing..."
    }

    fun onMotionPermissionResult(granted: Boolean) {
        // The in-progress flag is cleared and the result message set only after the source
        // statuses are refreshed, so the screen reflects the new permission before it unlocks.
        viewModelScope.launch {
            repository.refreshSourceStatuses()
            _motionPermissionActionInProgress.value = false
            _motionSensorStatus.value = if (granted) {
                "Activity permission granted. GarveRex can use supported step sensors."
            } else {
                "Activity permission was not granted. GarveRex will keep using accelerometer-based motion timing when possible."
            }
        }
    }

    fun refreshHealthConnect() {
        viewModelScope.launch {
            markHealthConnectAction("Refresh data")
            // Raised after markHealthConnectAction and lowered only once refreshSourceStatuses
            // returns, so the flag covers the whole refresh.
            _healthConnectActionInProgress.value = true
            _healthConnectStatus.value = "Refreshing Health Connect..."
            repository.refreshSourceStatuses()
            _healthConnectActionInProgress.value = false
            _healthConnectStatus.value = "Health Connect refresh completed."
        }
    }

}
