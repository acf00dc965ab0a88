/*
 * Declares the app's fixed screen destinations, each pairing a route string with a localisation
 * key for its label and an outlined Material icon. bottomBar lists six of them in a set order.
 * Alarm and About are declared but are not in bottomBar. Alarm takes its label from LABEL_ALARM,
 * while every other destination uses a NAV_ key.
 */
package com.garverex.app.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Input
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.Storage
import com.garverex.app.data.localisation.StringKey

object Destinations {
    val Dashboard = Destination("dashboard", StringKey.NAV_DASHBOARD, Icons.Outlined.Speed)
    val Alarm = Destination("alarm", StringKey.LABEL_ALARM, Icons.Outlined.Alarm)
    val Trends = Destination("trends", StringKey.NAV_TRENDS, Icons.Outlined.BarChart)
    val Inputs = Destination("inputs", StringKey.NAV_INPUTS, Icons.Outlined.Input)
    val Sources = Destination("sources", StringKey.NAV_SOURCES, Icons.Outlined.Storage)
    val Export = Destination("export", StringKey.NAV_EXPORT, Icons.Outlined.Share)
    val Settings = Destination("settings", StringKey.NAV_SETTINGS, Icons.Outlined.Settings)
    val About = Destination("about", StringKey.NAV_ABOUT, Icons.Outlined.Info)
    val bottomBar = listOf(Dashboard, Trends, Inputs, Sources, Export, Settings)
}
