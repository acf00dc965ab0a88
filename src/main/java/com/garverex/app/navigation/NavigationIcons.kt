/*
 * Holds a shared composable lambda that draws the auto-mirrored back arrow, which flips in
 * right-to-left layouts, with the content description "Back".
 */
package com.garverex.app.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object NavigationIcons {
    val backArrowIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
        )
    }
}
