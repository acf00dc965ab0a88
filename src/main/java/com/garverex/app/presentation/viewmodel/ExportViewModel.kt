/*
 * Turns the date range and language held in ExportUiState into local exports: CSV, JSON, a
 * wellbeing summary and a clinician support summary. onEvent either edits those fields or launches
 * one generator in viewModelScope. Each generator validates the current start and end strings
 * through resolveRange, loads daily summary snapshots for that range from the repository, and
 * passes them to its use case. It then writes the result into its own state field along with a
 * status message. Settings emitted by the repository keep overwriting selectedLanguage for as long
 * as the view model lives.
 */
package com.garverex.app.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garverex.app.data.repository.GarveRexRepository
import com.garverex.app.domain.usecase.BuildClinicianSupportSummaryUseCase
import com.garverex.app.domain.usecase.BuildWellbeingSummaryUseCase
import com.garverex.app.domain.usecase.ComputeDataQualityUseCase
import com.garverex.app.domain.usecase.ExportCsvUseCase
import com.garverex.app.domain.usecase.ExportJsonUseCase
import com.garverex.app.presentation.event.ExportEvent
import com.garverex.app.presentation.state.ExportUiState
import com.garverex.app.util.DateUtils
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ExportViewModel(
    private val repository: GarveRexRepository,
    private val exportCsvUseCase: ExportCsvUseCase,
    private val exportJsonUseCase: ExportJsonUseCase,
    private val buildWellbeingSummaryUseCase: BuildWellbeingSummaryUseCase,
    private val buildClinicianSupportSummaryUseCase: BuildClinicianSupportSummaryUseCase,
    private val computeDataQualityUseCase: ComputeDataQualityUseCase
) : ViewModel() {
    private val _uiState = MutableStateFlow(ExportUiState())
    val uiState: StateFlow<ExportUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // This collection runs until viewModelScope is cancelled. Every settings emission,
            // including one that arrives after the user picked a language through UpdateLanguage,
            // replaces selectedLanguage.
            repository.observeSettings().collect { settings ->
                _uiState.update { it.copy(selectedLanguage = settings.language) }
            }
        }
    }

    /**
     * Field updates happen synchronously. Each Generate event starts its own coroutine, so several
     * can run at once and whichever finishes last leaves its text in statusMessage.
     */
    fun onEvent(event: ExportEvent) {
        when (event) {
            is ExportEvent.UpdateStartDate -> _uiState.update { it.copy(startDate = event.startDate) }
            is ExportEvent.UpdateEndDate -> _uiState.update { it.copy(endDate = event.endDate) }
            is ExportEvent.UpdateLanguage -> _uiState.update { it.copy(selectedLanguage = event.language) }
            ExportEvent.GenerateCsv -> generateCsv()
            ExportEvent.GenerateJson -> generateJson()
            ExportEvent.GenerateWellbeingSummary -> generateWellbeingSummary()
            ExportEvent.GenerateClinicianSummary -> generateClinicianSummary()
        }
    }

    private fun generateCsv() {
        viewModelScope.launch {
            // When resolveRange returns null it has already written the error message, so the
            // coroutine stops without touching csvPayload.
            val range = resolveRange() ?: return@launch
            val snapshots = repository.getDailySummarySnapshots(range.first, range.second)
            val output = exportCsvUseCase(range.first, range.second, snapshots)
            // Only csvPayload and statusMessage change here; earlier JSON or summary results stay
            // in the state.
            _uiState.update { it.copy(csvPayload = output, statusMessage = "CSV export prepared locally.") }
        }
    }

    private fun generateJson() {
        viewModelScope.launch {
            val range = resolveRange() ?: return@launch
            val snapshots = repository.getDailySummarySnapshots(range.first, range.second)
            val output = exportJsonUseCase(range.first, range.second, snapshots)
            _uiState.update { it.copy(jsonPayload = output, statusMessage = "JSON export prepared locally.") }
        }
    }

    private fun generateWellbeingSummary() {
        viewModelScope.launch {
            val range = resolveRange() ?: return@launch
            val snapshots = repository.getDailySummarySnapshots(range.first, range.second)
            // first() takes the value current at this moment instead of following the flows, so
            // later source or input changes do not refresh a summary that is already built.
            val sourceStatuses = repository.observeSourceStatuses().first()
            val latestInputs = repository.observeLatestInputs().first()
            // No single snapshot is supplied here, so the range's snapshots reach only the summary
            // builder and not the quality calculation.
            val dataQuality = computeDataQualityUseCase(
                sourceStatuses = sourceStatuses,
                inputs = latestInputs,
                snapshot = null
            )
            // The builder runs inside update, so it reads selectedLanguage from the state at write
            // time. update can rerun this lambda if the state changed concurrently, so the builder
            // may be called more than once.
            _uiState.update {
                it.copy(
                    wellbeingSummary = buildWellbeingSummaryUseCase(
                        language = it.selectedLanguage,
                        snapshots = snapshots,
                        dataQuality = dataQuality
                    ),
                    statusMessage = "Wellbeing summary generated locally."
                )
            }
        }
    }

    private fun generateClinicianSummary() {
        viewModelScope.launch {
            val range = resolveRange() ?: return@launch
            val snapshots = repository.getDailySummarySnapshots(range.first, range.second)
            val sourceStatuses = repository.observeSourceStatuses().first()
            // Only source statuses are fetched here; no data quality value is computed for the
            // clinician summary.
            _uiState.update {
                it.copy(
                    clinicianSupportSummary = buildClinicianSupportSummaryUseCase(
                        language = it.selectedLanguage,
                        snapshots = snapshots,
                        sourceStatuses = sourceStatuses
                    ),
                    statusMessage = "Clinician support summary generated locally."
                )
            }
        }
    }

    /**
     * Both dates are read from the current state, not from the event that triggered generation. If
     * either fails DateUtils.parseIso, the status message asks for YYYY-MM-DD and null tells the
     * caller to stop.
     */
    private fun resolveRange(): Pair<LocalDate, LocalDate>? {
        val start = DateUtils.parseIso(_uiState.value.startDate)
        val end = DateUtils.parseIso(_uiState.value.endDate)
        if (start == null || end == null) {
            _uiState.update { it.copy(statusMessage = "Please use YYYY-MM-DD dates.") }
            return null
        }
        return start to end
    }
}
