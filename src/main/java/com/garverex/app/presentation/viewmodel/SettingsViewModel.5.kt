package com.garverex.app.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garverex.app.data.repository.GarveRexRepository
import com.garverex.app.domain.model.HealthConnectAction
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val repository: GarveRexRepository
) : ViewModel() {

    private val _healthConnectStatus = MutableStateFlow<String?>(null)

    private val _healthConnectActionInProgress = MutableStateFlow(false)

    private val _crsPlatformStatus = MutableStateFlow("")

    private val _crsPlatformActionInProgress = MutableStateFlow(false)

    /** Call when user initiates a Health Connect action from the UI. */
    fun onHealthConnectActionStarted(action: HealthConnectAction) {
        // The flag is set before the status text. Only the dispatched, failed and
        // permission-result calls clear it.
        _healthConnectActionInProgress.value = true
        markHealthConnectAction(
            when (action) {
                HealthConnectAction.OPEN_PROVIDER_SETUP -> "Open provider"
                HealthConnectAction.OPEN_APP_ACCESS -> "Open app access"
                HealthConnectAction.REQUEST_PERMISSIONS -> "Request permissions"
                HealthConnectAction.REFRESH -> "Refresh data"
                HealthConnectAction.NONE -> "Prepare action"
            }
        )
        _healthConnectStatus.value = when (action) {
            HealthConnectAction.OPEN_PROVIDER_SETUP -> "Opening Health Connect..."
            HealthConnectAction.OPEN_APP_ACCESS -> "Opening GarveRex access inside Health Connect..."
            HealthConnectAction.REQUEST_PERMISSIONS -> "Requesting Health Connect permissions..."
            HealthConnectAction.REFRESH -> "Refreshing Health Connect..."
            HealthConnectAction.NONE -> "Preparing Health Connect..."
        }
    }

    /** Call when a Health Connect action has been dispatched. */
    fun onHealthConnectActionDispatched(action: HealthConnectAction) {
        markHealthConnectAction(
            when (action) {
                HealthConnectAction.OPEN_PROVIDER_SETUP -> "Opened provider setup"
                HealthConnectAction.OPEN_APP_ACCESS -> "Opened app access"
                HealthConnectAction.REQUEST_PERMISSIONS -> "Launched permission request"
                HealthConnectAction.REFRESH -> "Requested refresh"
                HealthConnectAction.NONE -> "Prepared action"
            }
        )
        // NONE clears the status to null, while the other actions leave a message describing what
        // was requested.
        _healthConnectActionInProgress.value = false
        _healthConnectStatus.value = when (action) {
            HealthConnectAction.OPEN_PROVIDER_SETUP -> "Health Connect access screen requested."
            HealthConnectAction.OPEN_APP_ACCESS -> "Health Connect app access screen requested."
            HealthConnectAction.REQUEST_PERMISSIONS -> "Health Connect permission request was launched. If no screen appeared, use Open Health Connect access."
            HealthConnectAction.REFRESH -> "Health Connect refresh requested."
            HealthConnectAction.NONE -> null
        }
    }

    /** Call when Health Connect action fails. */
    fun onHealthConnectActionFailed(message: String) {
        // Uses the caller's message as the status as it stands, with no fallback text.
        markHealthConnectAction("Health Connect action failed")
        _healthConnectActionInProgress.value = false
        _healthConnectStatus.value = message
    }

    /** Call when Health Connect permission request result comes back. */
    fun onHealthConnectPermissionsResult(grantedPermissions: Set<String>) {
        // Launched in viewModelScope because refreshing source statuses suspends. The flag stays
        // true until that refresh ends.
        viewModelScope.launch {
            markHealthConnectAction("Permissions result received")
            repository.refreshSourceStatuses()
            _healthConnectActionInProgress.value = false
            _healthConnectStatus.value = when {
                // Checked after the refresh, so it compares against the required permissions from
                // the updated state. With an empty required set this branch always matches.
                grantedPermissions.containsAll(settingsUiState.value.healthConnectSetupState.requiredPermissions) ->
                    "Health Connect permissions updated."

                // A partial grant is reported apart from an empty grant, which means the user
                // refused everything.
                grantedPermissions.isNotEmpty() ->
                    "Health Connect is using the permissions granted so far."

                else ->
                    "Health Connect permissions were not granted."
            }
        }
    }

    /**
     * Clears the in-progress flag whether the repository call succeeds or fails, so the UI is
     * never left stuck. A failure with a null message falls back to a generic text.
     */
    suspend fun prepareCrsPlatformConnection(): Result<String> {
        _crsPlatformActionInProgress.value = true
        _crsPlatformStatus.value = "Preparing CRS platform connection..."
        val result = repository.prepareCrsPlatformConnection()
        _crsPlatformActionInProgress.value = false
        _crsPlatformStatus.value = if (result.isSuccess) {
            "CRS platform authorization is ready. Finish approval in your browser."
        } else {
            result.exceptionOrNull()?.message ?: "CRS platform connection could not be prepared."
        }
        return result
    }

    /**
     * Saves the details without starting authorization and never touches the in-progress flag.
     * Errors come back as a failed Result rather than being thrown.
     */
    suspend fun saveCrsPlatformDraft(
        baseUrl: String,
        clientId: String,
        clientSecret: String,
        redirectUri: String
    ): Result<Unit> {
        return runCatching {
            persistCrsPlatformSettings(
                baseUrl = baseUrl,
                clientId = clientId,
                clientSecret = clientSecret,
                redirectUri = redirectUri
            )
            _crsPlatformStatus.value = "CRS platform details saved."
        }.onFailure { error ->
            _crsPlatformStatus.value = error.message ?: "CRS platform details could not be saved."
        }
    }

    suspend fun prepareCrsPlatformConnection(
        baseUrl: String,
        clientId: String,
        clientSecret: String,
        redirectUri: String
    ): Result<String> {
        _crsPlatformActionInProgress.value = true
        _crsPlatformStatus.value = "Saving CRS platform details..."

        // Any exception from saving, or a failed Result from the repository (rethrown by
        // getOrThrow), ends up as one failed Result. So a save failure never starts the connection
        // step.
        val result = runCatching {
            persistCrsPlatformSettings(
                baseUrl = baseUrl,
                clientId = clientId,
                clientSecret = clientSecret,
                redirectUri = redirectUri
            )
            // Updated only after the save returned, so the status shows which of the two steps was
            // reached.
            _crsPlatformStatus.value = "Preparing CRS platform connection..."
            repository.prepareCrsPlatformConnection().getOrThrow()
        }

        result.onSuccess {
            _crsPlatformStatus.value = "CRS platform authorization is ready. Finish approval in your browser."
        }.onFailure { error ->
            _crsPlatformActionInProgress.value = false
            _crsPlatformStatus.value = error.message ?: "CRS platform connection could not be prepared."
        }

        // Success and failure each clear the in-progress flag exactly once. Failure clears it in
        // onFailure above.
        if (result.isSuccess) {
            _crsPlatformActionInProgress.value = false
        }

        return result
    }

    /**
     * Shows the normalised redirect, not the raw argument, because that is the value the message
     * tells the user to register.
     */
    fun onCrsPlatformBrowserOpened(redirectUri: String) {
        val effectiveRedirect = normaliseRedirectUri(redirectUri)
        _crsPlatformStatus.value =
            "Browser opened. GarveRex requested redirect $effectiveRedirect. If CRS says Invalid URI, register this exact value in the portal client."
    }

    /**
     * Lets callers report failures from outside this class, such as opening the browser, and
     * clears the in-progress flag.
     */
    fun onCrsPlatformActionFailed(message: String) {
        _crsPlatformActionInProgress.value = false
        _crsPlatformStatus.value = message
    }

}
