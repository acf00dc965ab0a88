/*
 * Exposes ExportViewModel.onEvent as a plain function value for screen event callbacks.
 */
package com.garverex.app.navigation

import com.garverex.app.presentation.event.ExportEvent
import com.garverex.app.presentation.viewmodel.ExportViewModel

internal fun ExportViewModel.exportEventHandler(): (ExportEvent) -> Unit = this::onEvent
