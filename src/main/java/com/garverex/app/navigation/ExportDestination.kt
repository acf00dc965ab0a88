/*
 * Builds the export destination content, passing the current export state and the view model's
 * event handler to ExportScreen and ignoring the back stack entry.
 */
package com.garverex.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry

import com.garverex.app.presentation.state.ExportUiState
import com.garverex.app.presentation.viewmodel.ExportViewModel
import com.garverex.app.ui.screens.ExportScreen

/**
 * exportState is read inside the lambda, so each change to it recomposes the screen.
 */
internal fun exportDestination(
    exportViewModel: ExportViewModel,
    exportState: State<ExportUiState>,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { _: NavBackStackEntry ->
    ExportScreen(
        state = exportState.value,
        onEvent = exportViewModel.exportEventHandler(),
    )
}
