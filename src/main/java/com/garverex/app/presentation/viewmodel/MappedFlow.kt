package com.garverex.app.presentation.viewmodel

import com.garverex.app.presentation.state.GarveRexUiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each render result of the upstream flow to its UI state.
internal class MappedFlow(
    private val upstream: Flow<GarveRexViewModel.GarveRexRenderResult>
) : Flow<GarveRexUiState> {
    override suspend fun collect(collector: FlowCollector<GarveRexUiState>) {
        // Mapping happens lazily per collector, so each collect call re-collects the upstream flow
        // from scratch.
        upstream.collect(MappedCollector(collector))
    }
}
