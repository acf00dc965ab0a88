/*
 * Creates a new MutableState set to false on every call, so each holder starts with diagnostics
 * hidden.
 */
package com.garverex.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object HealthConnectSetupCardShowDiagnostics : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
