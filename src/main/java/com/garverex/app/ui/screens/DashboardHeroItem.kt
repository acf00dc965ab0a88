/*
 * Wraps DashboardHeroCard as a lazy list item by holding the UI state, the alarm and add-widget
 * callbacks and the compact flag, so the list only has to call invoke.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.garverex.app.presentation.state.GarveRexUiState

// ── Item content of DashboardScreen's lazy list ────────────────────────────────────────

class DashboardHeroItem(private val uiState: GarveRexUiState, private val onOpenAlarm: () -> Unit, private val onAddWidget: () -> Unit, private val compactLayout: Boolean) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Positional arguments must stay in DashboardHeroCard's parameter order.
        DashboardHeroCard(
            uiState,
            onOpenAlarm,
            onAddWidget,
            compactLayout
        )
    }
}
