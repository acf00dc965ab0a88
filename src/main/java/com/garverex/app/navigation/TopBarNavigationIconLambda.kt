/*
 * Draws the top bar's back arrow button, whose click runs BackNavigationLambda to navigate up one
 * level.
 */
package com.garverex.app.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

private class TopBarNavigationIconLambda(
    private val showBackButton: Boolean,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke() {
        // When showBackButton is false nothing is emitted, so the top bar's navigation icon slot
        // stays empty.
        if (showBackButton) {
            IconButton(
                onClick = BackNavigationLambda(navController),
                content = {
                    Icon(
                        imageVector = Icons.Filled.ArrowBack,
                        contentDescription = null,
                    )
                },
            )
        }
    }
}
