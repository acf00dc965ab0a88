package com.garverex.app.presentation.viewmodel

import com.garverex.app.domain.model.DailySummarySnapshot
import com.garverex.app.domain.model.DataSourceStatus
import com.garverex.app.domain.model.NormalisedRhythmInput

private class RhythmInputsBuilder {
    /**
     * Pure bundling step: the statuses and summaries lists are passed through as given, with no
     * filtering, sorting or copying.
     */
    suspend operator fun invoke(
        input: NormalisedRhythmInput,
        manualStatuses: List<DataSourceStatus>,
        wearableSummaries: List<DailySummarySnapshot>
    ): GarveRexViewModel.RhythmInputs =
        GarveRexViewModel.RhythmInputs(input, manualStatuses, wearableSummaries)
}
