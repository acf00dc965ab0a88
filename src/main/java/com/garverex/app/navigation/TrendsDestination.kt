/*
 * Builds the trends destination content, giving TrendsScreen the current trend state and a
 * callback that forwards a chosen window number to the view model.
 */
package com.garverex.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry

import com.garverex.app.presentation.state.TrendUiState
import com.garverex.app.presentation.viewmodel.TrendsViewModel
import com.garverex.app.ui.screens.TrendsScreen

/**
 * trendsState is read inside the lambda, so any update to it recomposes the screen. The back stack
 * entry is ignored.
 */
internal fun trendsDestination(
    trendsViewModel: TrendsViewModel,
    trendsState: State<TrendUiState>,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { _: NavBackStackEntry ->
    TrendsScreen(
        state = trendsState.value,
        onSelectWindow = trendsViewModel.selectTrendsWindow(),
    )
}
