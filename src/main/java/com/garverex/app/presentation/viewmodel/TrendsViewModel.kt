package com.garverex.app.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garverex.app.data.repository.GarveRexRepository
import com.garverex.app.domain.usecase.BuildFeelingTimelineUseCase
import com.garverex.app.presentation.state.TrendUiState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Loads the trend series and the feeling timeline for the selected window, in the app's language.
 */
class TrendsViewModel(
    private val repository: GarveRexRepository,
    private val buildFeelingTimelineUseCase: BuildFeelingTimelineUseCase,
) : ViewModel() {
    /**
     * selectedWindowDays starts at TrendUiState's default, and that window is what the first
     * collected language loads.
     */
    private val _uiState = MutableStateFlow(TrendUiState())
    val uiState: StateFlow<TrendUiState> = _uiState.asStateFlow()

    /**
     * The load in flight, if any. Each selectWindow call cancels it and replaces it.
     */
    private var loadJob: Job? = null

    init {
        // combine emits only after both flows have produced a value, so nothing loads until
        // settings and snapshots have each arrived once.
        viewModelScope.launch {
            // The first language loads the default window; a later language change reloads it so
            // the feeling timeline follows the language, and so does a change to the stored days
            // (30: the longest window Trends offers).
            combine(
                repository.observeSettings().map { it.language }.distinctUntilChanged(),
                repository.observeRecentDailySummarySnapshots(limit = 30).distinctUntilChanged(),
            ) { language, _ -> language }.collect { language ->
                _uiState.update { it.copy(activeLanguage = language) }
                // Reads the window from state, so a reload keeps the window the user last picked
                // instead of resetting it.
                selectWindow(_uiState.value.selectedWindowDays)
            }
        }
    }

    fun selectWindow(days: Int) {
        // A newer selection cancels a load still running, so the last choice wins.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // The window and loading flag are set before the fetch. If this job is cancelled,
            // isLoading stays true until the newer job finishes.
            _uiState.update { it.copy(selectedWindowDays = days, isLoading = true) }
            val bundle = repository.getTrendBundle(days)
            // activeLanguage is read inside update, so the timeline uses the language current when
            // the bundle arrives, not when the load began.
            _uiState.update {
                it.copy(
                    feelingTimeline = buildFeelingTimelineUseCase(
                        history = bundle.dailySnapshots,
                        language = it.activeLanguage,
                    ),
                    bioTimeOffsetTrend = bundle.bioTimeOffsetTrend,
                    crsTrend = bundle.crsTrend,
                    sleepMidpointTrend = bundle.sleepMidpointTrend,
                    sleepDurationTrend = bundle.sleepDurationTrend,
                    lightExposureTrend = bundle.lightExposureTrend,
                    activityTimingTrend = bundle.activityTimingTrend,
                    moodValenceTrend = bundle.moodValenceTrend,
                    moodEnergyTrend = bundle.moodEnergyTrend,
                    moodStabilityTrend = bundle.moodStabilityTrend,
                    isLoading = false,
                )
            }
        }
    }
}
