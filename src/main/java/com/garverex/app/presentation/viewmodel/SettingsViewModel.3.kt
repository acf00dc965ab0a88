package com.garverex.app.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garverex.app.data.repository.GarveRexRepository
import com.garverex.app.presentation.state.AppUpdateUiState
import com.garverex.app.util.DateUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val repository: GarveRexRepository,
) : ViewModel() {

    private val _appUpdateState = MutableStateFlow(AppUpdateUiState())
    private val _alarmStatus = MutableStateFlow("Enter a target time to arm the exact alarm.")

    fun checkForAppUpdate(silent: Boolean = false) {
        viewModelScope.launch {
            // Marking the check as running happens before the network call so the UI can show
            // progress at once; a silent check leaves the shown message untouched.
            _appUpdateState.update {
                it.copy(
                    isChecking = true,
                    // A silent check keeps whatever status is currently shown.
                    statusMessage = if (silent) {
                        it.statusMessage
                    } else {
                        "Checking the GarveRex update page..."
                    },
                )
            }
            // The installed build's code and name are passed as literals here, so the comparison
            // against the update page only stays correct while they match the actual release.
            repository.checkForAppUpdate(75, "1.0.74")
                .onSuccess { result ->
                    _appUpdateState.update {
                        it.copy(
                            isChecking = false,
                            latestVersionName = result.latestVersionName,
                            latestVersionCode = result.latestVersionCode,
                            sourcePageUrl = result.sourcePageUrl,
                            downloadUrl = result.downloadUrl,
                            releaseNotes = result.releaseNotes,
                            updateAvailable = result.updateAvailable,
                            lastCheckedAtEpochMillis = result.checkedAtEpochMillis,
                            statusMessage = result.detail,
                        )
                    }
                }
                .onFailure { error ->
                    _appUpdateState.update {
                        // On failure the previous latest-version and download fields are kept, and
                        // only the check time and message change, so an earlier result stays
                        // visible.
                        it.copy(
                            isChecking = false,
                            lastCheckedAtEpochMillis = System.currentTimeMillis(),
                            statusMessage = error.message ?: "GarveRex could not check for updates.",
                        )
                    }
                }
        }
    }

    fun onOpenAppUpdateDownload() {
        _appUpdateState.update {
            it.copy(statusMessage = "Preparing the GarveRex update...")
        }
    }

    fun onOpenAppUpdatePage() {
        _appUpdateState.update {
            it.copy(statusMessage = "Opening the GarveRex update page...")
        }
    }

    fun onAppUpdateActionFailed(message: String) {
        _appUpdateState.update {
            it.copy(statusMessage = message)
        }
    }

    /**
     * A new download resets progress to unknown and clears any earlier ready-to-install flag so a
     * stale install prompt is not shown.
     */
    fun onAppUpdateDownloadStarted(downloadId: Long) {
        _appUpdateState.update {
            it.copy(
                isDownloading = true,
                downloadId = downloadId,
                downloadProgressPercent = null,
                readyToInstall = false,
                statusMessage = "Downloading the GarveRex update inside the app...",
            )
        }
    }

    /**
     * A null percent means the progress is not known yet; the download stays marked as running
     * either way.
     */
    fun onAppUpdateDownloadProgress(progressPercent: Int?, detail: String) {
        _appUpdateState.update {
            it.copy(
                isDownloading = true,
                downloadProgressPercent = progressPercent,
                statusMessage = detail,
            )
        }
    }

    /**
     * Progress is forced to 100 here because the final progress report may arrive before
     * completion or not at all.
     */
    fun onAppUpdateDownloadReady(downloadId: Long) {
        _appUpdateState.update {
            it.copy(
                isDownloading = false,
                downloadProgressPercent = 100,
                downloadId = downloadId,
                readyToInstall = true,
                statusMessage = "GarveRex update downloaded. Opening Android installer...",
            )
        }
    }

    /**
     * Failure keeps the previous download id and ready flag; only the running state and progress
     * are cleared.
     */
    fun onAppUpdateDownloadFailed(message: String) {
        _appUpdateState.update {
            it.copy(
                isDownloading = false,
                downloadProgressPercent = null,
                statusMessage = message,
            )
        }
    }

    fun onAppUpdateInstallerOpened() {
        _appUpdateState.update {
            it.copy(
                isDownloading = false,
                readyToInstall = true,
                statusMessage = "Android installer opened for the downloaded GarveRex update.",
            )
        }
    }

    /**
     * Runs in the caller's coroutine, so the status only changes once the repository write has
     * returned.
     */
    suspend fun saveAlarmTargetTime(targetTime: String) {
        repository.updateAlarmTargetTime(targetTime)
        _alarmStatus.value = "Alarm time saved."
    }

    suspend fun saveAlarmSound(toneUri: String?, toneTitle: String?) {
        repository.updateAlarmSound(toneUri, toneTitle)
        // A null or blank tone URI is stored as-is and means the system default sound.
        _alarmStatus.value = if (toneUri.isNullOrBlank()) {
            "GarveRex alarm sound set to the system default."
        } else {
            "Alarm sound saved."
        }
    }

    /**
     * The offset and trigger time are written before the enabled flag so readers seeing the alarm
     * enabled also find its schedule.
     */
    fun onAlarmScheduled(triggerEpochMillis: Long, bioTimeOffsetMinutes: Int) {
        viewModelScope.launch {
            repository.updateAlarmLastBioTimeOffsetMinutes(bioTimeOffsetMinutes)
            repository.updateAlarmScheduledEpoch(triggerEpochMillis)
            repository.updateAlarmEnabled(true)
            _alarmStatus.value = "Next GarveRex alarm scheduled for ${DateUtils.formatEpoch(triggerEpochMillis)}."
        }
    }

    /**
     * Only the scheduled time is cleared; the enabled flag and last offset are left as they were.
     */
    fun onAlarmCancelled() {
        viewModelScope.launch {
            repository.updateAlarmScheduledEpoch(null)
            _alarmStatus.value = "Scheduled alarm cancelled."
        }
    }

    fun onAlarmFailed(message: String) {
        _alarmStatus.value = message
    }

}
