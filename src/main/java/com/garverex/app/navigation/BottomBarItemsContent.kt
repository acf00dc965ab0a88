/*
 * Renders one NavigationBarItem for each entry in Destinations.bottomBar inside the caller's
 * RowScope. BottomNavigationItems is the entry point: it wraps the current destination, route,
 * compact flag, strings, language and controller in a BottomBarItemsContent, then runs its
 * RowScope extension invoke. Each item takes its click, icon and label from
 * BottomBarItemClickLambda, BottomBarIconLambda and BottomBarLabelLambda, so all three share one
 * destination.
 */
package com.garverex.app.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.Composable
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavHostController

import com.garverex.app.data.localisation.StringsProvider
import com.garverex.app.domain.model.LocalisationLanguage

private class BottomBarItemsContent(
    private val currentDestination: NavDestination?,
    private val currentRoute: String?,
    private val compactNavigation: Boolean,
    private val strings: StringsProvider,
    private val language: LocalisationLanguage,
    private val navController: NavHostController,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Selection is computed per item. The hierarchy holds the current screen and every parent
        // graph, so a route match anywhere up that chain highlights the tab. A null
        // currentDestination gives null, which the == true check turns into false, so no tab is
        // selected unless the alarm rule applies.
        Destinations.bottomBar.forEach { destination ->
            // The alarm screen keeps the dashboard tab highlighted.
            val selected =
                currentDestination?.hierarchy?.any { it.route == destination.route } == true ||
                    (currentRoute == Destinations.Alarm.route && destination.route == Destinations.Dashboard.route)
            NavigationBarItem(
                selected = selected,
                onClick = BottomBarItemClickLambda(destination, navController),
                icon = { BottomBarIconLambda(destination, strings, language)() },
                label = if (!compactNavigation) {
                    { BottomBarLabelLambda(strings, destination, language)() }
                } else {
                    null
                },
                alwaysShowLabel = false,
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = MaterialTheme.colorScheme.secondary,
                    selectedTextColor = MaterialTheme.colorScheme.onSurface,
                    indicatorColor = MaterialTheme.colorScheme.secondary.copy(alpha = 0.16f),
                    unselectedIconColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.58f),
                    unselectedTextColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.58f),
                ),
            )
        }
    }
}

/**
 * The bottom bar's items, drawn inside NavigationBar's row.
 */
@Composable
internal fun RowScope.BottomNavigationItems(
    currentDestination: NavDestination?,
    currentRoute: String?,
    compactNavigation: Boolean,
    strings: StringsProvider,
    language: LocalisationLanguage,
    navController: NavHostController,
) {
    with(
        BottomBarItemsContent(currentDestination, currentRoute, compactNavigation, strings, language, navController),
    ) {
        invoke()
    }
}
