package com.garverex.app.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garverex.app.data.repository.GarveRexRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val repository: GarveRexRepository
) : ViewModel() {

    private val _healthConnectStatus = MutableStateFlow<String?>(null)
    private val _healthConnectActionInProgress = MutableStateFlow(false)
    private val _healthConnectLastActionLabel = MutableStateFlow<String?>(null)
    private val _healthConnectLastActionAtEpochMillis = MutableStateFlow<Long?>(null)
    private val _crsPlatformStatus = MutableStateFlow<String?>(null)
    private val _crsPlatformActionInProgress = MutableStateFlow(false)

    private fun disconnectHealthConnect() {
        viewModelScope.launch {
            // Records label and time before the call starts, so the timestamp is when the action
            // was requested, not when it finished.
            markHealthConnectAction("Disconnect Health Connect")
            _healthConnectActionInProgress.value = true
            _healthConnectStatus.value = "Disconnecting Health Connect..."
            val result = repository.disconnectHealthConnect()
            // Flag is cleared before the status is set, so observers may briefly see idle with the
            // in-progress text.
            _healthConnectActionInProgress.value = false
            _healthConnectStatus.value = if (result.isSuccess) {
                "Health Connect disconnected."
            } else {
                "GarveRex disabled Health Connect locally, but permission revocation may still need to be completed in Health Connect."
            }
        }
    }

    private fun syncCrsPlatformNow() {
        viewModelScope.launch {
            _crsPlatformActionInProgress.value = true
            _crsPlatformStatus.value = "Syncing with CRS platform..."
            val result = repository.syncCrsPlatformNow()
            _crsPlatformActionInProgress.value = false
            _crsPlatformStatus.value = result.fold(
                onSuccess = { "CRS platform sync completed." },
                onFailure = { it.message ?: "CRS platform sync failed." }
            )
        }
    }

    private fun disconnectCrsPlatform() {
        viewModelScope.launch {
            _crsPlatformActionInProgress.value = true
            _crsPlatformStatus.value = "Disconnecting CRS platform..."
            val result = repository.disconnectCrsPlatform()
            _crsPlatformActionInProgress.value = false
            _crsPlatformStatus.value = result.fold(
                onSuccess = { "CRS platform disconnected locally." },
                onFailure = { it.message ?: "CRS platform disconnect failed." }
            )
        }
    }

    fun syncCrsPlatformSilently() {
        viewModelScope.launch {
            // Skips while a manual sync or disconnect is running, but this sync does not set the
            // in-progress flag itself, so a manual action may still start during it.
            if (_crsPlatformActionInProgress.value) return@launch
            val state = settingsUiState.value
            // Only sync when enabled, connected and no authorisation is pending.
            if (!state.platformSyncEnabled ||
                !state.crsPlatformSyncState.connected ||
                state.crsPlatformSyncState.pendingAuthState != null
            ) {
                return@launch
            }
            val result = repository.syncCrsPlatformNow()
            // Success leaves the status text unchanged so a background sync does not overwrite
            // what the user last saw; only failures are reported.
            result.exceptionOrNull()?.let {
                _crsPlatformStatus.value = it.message ?: "Automatic CRS platform sync failed."
            }
        }
    }

    private fun markHealthConnectAction(actionLabel: String) {
        _healthConnectLastActionLabel.value = actionLabel
        _healthConnectLastActionAtEpochMillis.value = System.currentTimeMillis()
    }

    private suspend fun persistCrsPlatformSettings(
        baseUrl: String,
        clientId: String,
        clientSecret: String,
        redirectUri: String
    ) {
        repository.updatePlatformBaseUrl(baseUrl)
        repository.updatePlatformClientId(clientId)
        repository.updatePlatformClientSecret(clientSecret)
        repository.updatePlatformRedirectUri(redirectUri)
        // Runs after all four settings are written so source statuses reflect the complete new
        // configuration.
        repository.refreshSourceStatuses()
    }

    // Drops query and fragment; known app callback URIs are kept as they are,
    // anything else loses its trailing slashes. Blank input falls back to the default.
    private fun normaliseRedirectUri(raw: String): String {
        val cleaned = raw
            .trim()
            .substringBefore('?')
            .substringBefore('#')
            .trim()
        // Blank covers empty input and input that was only a query or fragment, e.g. "?x=1"
        // becomes "" and then the default callback.
        if (cleaned.isBlank()) return "garverex://oauth/crs"
        if (
            cleaned.equals("garverex://oauth/crs/auth", ignoreCase = true) ||
            cleaned.startsWith("garverex://oauth/crs/", ignoreCase = true) ||
            cleaned.equals("garverex://oauth/crs", ignoreCase = true)
        ) {
            return cleaned
        }
        return cleaned.trimEnd('/')
    }
}
