/*
 * Writes false into the shared wake-target expanded state it was given.
 */
package com.garverex.app.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseWakeTargetAction(
    private val wakeTargetExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        wakeTargetExpanded.value = false
    }
}
