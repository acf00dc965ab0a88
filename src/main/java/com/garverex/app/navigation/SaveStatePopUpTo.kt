/*
 * Supplies a popUpTo configuration that marks popped destinations for saved state restoration.
 */
package com.garverex.app.navigation

import androidx.navigation.PopUpToBuilder

private object SaveStatePopUpTo : (PopUpToBuilder) -> Unit {
    override fun invoke(builder: PopUpToBuilder) {
        builder.saveState = true
    }
}
