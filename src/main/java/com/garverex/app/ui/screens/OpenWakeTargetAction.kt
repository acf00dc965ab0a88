/*
 * Sets the shared wake-target expanded state to true, and the close action resets the same state.
 */
package com.garverex.app.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenWakeTargetAction(
    private val wakeTargetExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        wakeTargetExpanded.value = true
    }
}
