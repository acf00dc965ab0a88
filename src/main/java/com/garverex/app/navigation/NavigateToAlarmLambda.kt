/*
 * A no-argument callback that pushes the alarm route onto the controller's back stack.
 */
package com.garverex.app.navigation

import androidx.navigation.NavHostController

internal class NavigateToAlarmLambda(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.navigate(Destinations.Alarm.route)
    }
}
