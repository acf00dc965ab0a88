/*
 * Renders the health check-in card as one lazy list item, passing five fields from the UI state
 * held since construction.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.garverex.app.presentation.state.GarveRexUiState
import com.garverex.app.ui.components.HealthCheckInCard

class DashboardHealthCheckInItem(private val uiState: GarveRexUiState) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Named arguments keep this call correct even if the card's parameters are reordered, and
        // isElevated is passed straight from the state without any computation here.
        HealthCheckInCard(
            title = uiState.healthCheckInTitle,
            body = uiState.healthCheckInBody,
            confidence = uiState.healthCheckInConfidence,
            language = uiState.activeLanguage,
            isElevated = uiState.healthCheckInElevated
        )
    }
}
