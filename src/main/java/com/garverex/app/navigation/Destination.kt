/*
 * Bundles one screen's route, its label's string key and its icon.
 */
package com.garverex.app.navigation

import androidx.compose.ui.graphics.vector.ImageVector
import com.garverex.app.data.localisation.StringKey

data class Destination(val route: String, val labelKey: StringKey, val icon: ImageVector)
