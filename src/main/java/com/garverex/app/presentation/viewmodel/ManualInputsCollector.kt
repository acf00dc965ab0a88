package com.garverex.app.presentation.viewmodel

import com.garverex.app.domain.model.DailyInputs
import kotlinx.coroutines.flow.FlowCollector

// Falls back to default inputs when nothing has been stored yet.
private class ManualInputsCollector(
    private val viewModel: GarveRexViewModel
) : FlowCollector<DailyInputs?> {
    override suspend fun emit(value: DailyInputs?) {
        // A null emission means nothing is stored yet, so the state falls back to a fresh
        // DailyInputs().
        viewModel._manualInputs.value = value ?: DailyInputs()
    }
}
