/*
 * Supplies the dashboard screen's content as an AnimatedContentScope extension that takes a
 * NavBackStackEntry, the shape a navigation composable block expects. It reads
 * dashboardState.value during composition, so the screen recomposes when that State changes, and
 * it sends the alarm action through NavigateToAlarmLambda.
 */
package com.garverex.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.garverex.app.presentation.state.GarveRexUiState
import com.garverex.app.ui.screens.DashboardScreen

internal class DashboardContent(
    private val onAddHomeWidget: () -> Unit,
    private val dashboardState: State<GarveRexUiState>,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        DashboardScreen(
            state = dashboardState.value,
            onOpenAlarm = NavigateToAlarmLambda(navController),
            onAddHomeWidget = onAddHomeWidget,
        )
    }
}
