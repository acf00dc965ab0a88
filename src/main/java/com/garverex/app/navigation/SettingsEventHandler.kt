/*
 * Exposes a SettingsViewModel's onEvent as a plain function reference that callers can pass along.
 */
package com.garverex.app.navigation

import com.garverex.app.presentation.event.SettingsEvent
import com.garverex.app.presentation.viewmodel.SettingsViewModel

internal fun SettingsViewModel.settingsEventHandler(): (SettingsEvent) -> Unit = this::onEvent
