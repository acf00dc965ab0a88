/*
 * Exposes GarveRexViewModel.onEvent as a function value that screens call with GarveRexEvent
 * instances.
 */
package com.garverex.app.navigation

import com.garverex.app.presentation.event.GarveRexEvent
import com.garverex.app.presentation.viewmodel.GarveRexViewModel

internal fun GarveRexViewModel.garveRexEventHandler(): (GarveRexEvent) -> Unit = this::onEvent
