package com.garverex.app.navigation

import com.garverex.app.presentation.event.SettingsEvent
import com.garverex.app.presentation.viewmodel.SettingsViewModel

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference to SettingsViewModel.onEvent. The receiver must be a SettingsViewModel, or
 * invoke throws ClassCastException.
 */
private class SettingsEventHandler(
    viewModel: Any,
) : FunctionReferenceImpl(
    1,
    viewModel,
    SettingsViewModel::class.java,
    "onEvent",
    "onEvent(Lcom/garverex/app/presentation/event/SettingsEvent;)V",
    0,
), Function1<SettingsEvent, Unit> {
    override fun invoke(p0: SettingsEvent) {
        (receiver as SettingsViewModel).onEvent(p0)
    }
}
