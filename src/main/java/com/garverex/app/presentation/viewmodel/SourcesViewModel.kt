/*
 * Builds the sources screen state by merging five repository streams into one StateFlow, and asks
 * the repository to refresh source statuses once when the view model is created.
 */
package com.garverex.app.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garverex.app.data.repository.GarveRexRepository
import com.garverex.app.presentation.state.SourceUiState
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SourcesViewModel(
    private val repository: GarveRexRepository
) : ViewModel() {
    /**
     * Any emission from any of the five flows rebuilds the whole state, but nothing is emitted
     * until each has produced a value, so subscribers see the default SourceUiState() until then;
     * upstream collection stops 5 seconds after the last subscriber leaves.
     */
    val uiState: StateFlow<SourceUiState> = combine(
        repository.observeSourceStatuses(),
        repository.observeSettings(),
        repository.observeHealthConnectSetupState(),
        repository.observeCrsPlatformSyncState(),
        repository.observeMotionSensorState()
    ) { sources, settings, healthConnect, crs, motionSensorState ->
        SourceUiState(
            sources = sources,
            healthConnectSetupState = healthConnect,
            crsPlatformSyncState = crs,
            motionSensorState = motionSensorState,
            activeLanguage = settings.language,
            isLoading = false
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), SourceUiState())

    init {
        // Runs once per instance in viewModelScope, whether or not uiState has subscribers, and is
        // cancelled if the view model is cleared first.
        viewModelScope.launch {
            // isLoading is always false in the mapped state, so this refresh is not reflected
            // in the UI state.
            repository.refreshSourceStatuses()
        }
    }
}
