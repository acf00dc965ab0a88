/*
 * A click callback that passes a bottom bar destination's route and the controller to
 * navigateToTopLevel.
 */
package com.garverex.app.navigation

import androidx.navigation.NavHostController

internal class BottomBarItemClickLambda(
    private val destination: Destination,
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navigateToTopLevel(navController, destination.route)
    }
}
