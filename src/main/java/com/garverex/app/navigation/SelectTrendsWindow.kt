/*
 * Exposes TrendsViewModel.selectWindow as an (Int) -> Unit for the trends screen's window
 * selection callback.
 */
package com.garverex.app.navigation

import com.garverex.app.presentation.viewmodel.TrendsViewModel

internal fun TrendsViewModel.selectTrendsWindow(): (Int) -> Unit = this::selectWindow
