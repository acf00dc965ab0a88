/*
 * A no-argument callback that makes the NavHostController navigate up.
 */
package com.garverex.app.navigation

import androidx.navigation.NavHostController

internal class BackNavigationLambda(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.navigateUp()
    }
}
