package com.garverex.app.presentation.viewmodel

import com.garverex.app.presentation.state.GarveRexUiState
import kotlinx.coroutines.flow.FlowCollector

class MappedCollector<T>(
    private val collector: FlowCollector<GarveRexUiState>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any value that is not a GarveRexRenderResult throws ClassCastException here, since the
        // cast is unchecked.
        collector.emit((value as GarveRexViewModel.GarveRexRenderResult).state)
    }
}
