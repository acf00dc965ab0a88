/*
 * Builds the inputs destination content. InputsScreen gets the current daily inputs, the active
 * language from dashboard state and the view model's event handler, and the back stack entry is
 * unused.
 */
package com.garverex.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry

import com.garverex.app.domain.model.DailyInputs
import com.garverex.app.presentation.state.GarveRexUiState
import com.garverex.app.presentation.viewmodel.GarveRexViewModel
import com.garverex.app.ui.screens.InputsScreen

/**
 * Both State arguments are read inside the lambda, so a change to either one recomposes the
 * screen.
 */
internal fun inputsDestination(
    garveRexViewModel: GarveRexViewModel,
    inputs: State<DailyInputs>,
    dashboardState: State<GarveRexUiState>,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { _: NavBackStackEntry ->
    InputsScreen(
        inputs = inputs.value,
        activeLanguage = dashboardState.value.activeLanguage,
        onEvent = garveRexViewModel.garveRexEventHandler(),
    )
}
