/*
 * Bundles a normalised rhythm input with its source statuses and recent snapshots into one
 * RhythmInputs value for the view model.
 */
package com.garverex.app.presentation.viewmodel

import com.garverex.app.domain.model.DailySummarySnapshot
import com.garverex.app.domain.model.DataSourceStatus
import com.garverex.app.domain.model.NormalisedRhythmInput

private class RhythmInputsBuilder {
    /**
     * Makes no suspending call itself; it forwards its three arguments, in order, to the
     * RhythmInputs constructor.
     */
    suspend operator fun invoke(
        input: NormalisedRhythmInput,
        sourceStatuses: List<DataSourceStatus>,
        recentSnapshots: List<DailySummarySnapshot>
    ): GarveRexViewModel.RhythmInputs =
        GarveRexViewModel.RhythmInputs(input, sourceStatuses, recentSnapshots)
}
