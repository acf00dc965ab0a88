package com.garverex.app.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garverex.app.data.repository.GarveRexRepository
import com.garverex.app.presentation.state.AppUpdateUiState
import com.garverex.app.presentation.state.SettingsUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val repository: GarveRexRepository
) : ViewModel() {
    /**
     * A null status means there is no message to show. Each status keeps its last value until it
     * is reassigned.
     */
    private val generalStatus = MutableStateFlow<String?>(null)
    private val healthConnectStatus = MutableStateFlow<String?>(null)
    /**
     * In-progress flags start false, so no action appears busy before one is launched.
     */
    private val healthConnectActionInProgress = MutableStateFlow(false)
    private val healthConnectLastActionLabel = MutableStateFlow<String?>(null)
    private val healthConnectLastActionAtEpochMillis = MutableStateFlow<Long?>(null)
    private val crsPlatformStatus = MutableStateFlow<String?>(null)
    private val crsPlatformActionInProgress = MutableStateFlow(false)
    /**
     * The update state starts with fixed values and emits at once, so it never holds back the
     * combined state.
     */
    private val appUpdateState = MutableStateFlow(
        AppUpdateUiState(
            latestVersionName = "1.0.74",
            latestVersionCode = 75,
            releaseNotesUrl = "https://vendor.example/garverex"
        )
    )
    private val alarmStatus = MutableStateFlow<String?>(null)
    private val bedtimeReminderStatus = MutableStateFlow<String?>(null)
    private val rhythmGuidanceStatus = MutableStateFlow<String?>(null)
    private val motionPermissionActionInProgress = MutableStateFlow(false)
    private val motionSensorStatus = MutableStateFlow<String?>(null)
    private val lockScreenBioTimeStatus = MutableStateFlow<String?>(null)

    /**
     * The combined state emits only after every one of these eighteen flows has emitted once. The
     * local flows always start with a value, so the first emission waits on the four repository
     * flows. Until then, readers see the default SettingsUiState().
     */
    val settingsUiState: StateFlow<SettingsUiState> = combine(
        repository.observeSettings(),
        repository.observeHealthConnectSetupState(),
        repository.observeCrsPlatformSyncState(),
        repository.observeMotionSensorState(),
        generalStatus,
        healthConnectStatus,
        healthConnectActionInProgress,
        healthConnectLastActionLabel,
        healthConnectLastActionAtEpochMillis,
        crsPlatformStatus,
        crsPlatformActionInProgress,
        appUpdateState,
        alarmStatus,
        bedtimeReminderStatus,
        rhythmGuidanceStatus,
        motionPermissionActionInProgress,
        motionSensorStatus,
        lockScreenBioTimeStatus
    ) { values ->
        // More than five flows are combined, so the values arrive as one array.
        val settings = values[0] as com.garverex.app.domain.model.AppSettings
        // Each index matches the position of its flow in the combine argument list. Inserting or
        // reordering a flow shifts every later index. The casts are unchecked at compile time, so
        // a mismatch fails only at runtime, with a ClassCastException.
        val healthConnectSetupState = values[1] as com.garverex.app.domain.model.HealthConnectSetupState
        val platformSyncState = values[2] as com.garverex.app.domain.model.CrsPlatformSyncState
        val motionSensorState = values[3] as com.garverex.app.domain.model.MotionSensorState
        // While the four repository flows are unchanged, every local status change still rebuilds
        // the whole SettingsUiState.
        SettingsUiState(
            settings = settings,
            healthConnectSetupState = healthConnectSetupState,
            platformSyncState = platformSyncState,
            motionSensorState = motionSensorState,
            generalStatus = values[4] as String?,
            healthConnectStatus = values[5] as String?,
            healthConnectActionInProgress = values[6] as Boolean,
            healthConnectLastActionLabel = values[7] as String?,
            healthConnectLastActionAtEpochMillis = values[8] as Long?,
            crsPlatformStatus = values[9] as String?,
            crsPlatformActionInProgress = values[10] as Boolean,
            appUpdateState = values[11] as AppUpdateUiState,
            alarmStatus = values[12] as String?,
            bedtimeReminderStatus = values[13] as String?,
            rhythmGuidanceStatus = values[14] as String?,
            motionPermissionActionInProgress = values[15] as Boolean,
            motionSensorStatus = values[16] as String?,
            lockScreenBioTimeStatus = values[17] as String?
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = SettingsUiState()
    )

    init {
        // Runs a silent update check at startup when automatic checks are enabled.
        viewModelScope.launch {
            // first() reads a single settings snapshot. Turning the auto-check on later does not
            // trigger a check from here.
            if (repository.observeSettings().first().appUpdateAutoCheckEnabled) {
                checkForAppUpdate(silent = true)
            }
        }
    }

}
