/*
 * Holds the app's two fixed Material 3 colour schemes, light and dark, and a composable that picks
 * one from the ThemeMode setting and wraps the given content in MaterialTheme. Colour roles that
 * are not set here keep the library defaults of lightColorScheme and darkColorScheme.
 */
package com.garverex.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.garverex.app.domain.model.ThemeMode

/**
 * Background and surface share one value here. Roles not listed, such as tertiaryContainer, keep
 * the defaults of lightColorScheme.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF2E5E8C),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFD2E4FF),
    onPrimaryContainer = Color(0xFF001C37),
    secondary = Color(0xFF4F6F52),
    onSecondary = Color(0xFFFFFFFF),
    secondaryContainer = Color(0xFFD1E8D2),
    onSecondaryContainer = Color(0xFF0C1F10),
    tertiary = Color(0xFF7A5A8C),
    onTertiary = Color(0xFFFFFFFF),
    background = Color(0xFFF8F9FC),
    onBackground = Color(0xFF1A1C1E),
    surface = Color(0xFFF8F9FC),
    onSurface = Color(0xFF1A1C1E),
    surfaceVariant = Color(0xFFDFE2EB),
    onSurfaceVariant = Color(0xFF43474E),
    error = Color(0xFFBA1A1A),
    onError = Color(0xFFFFFFFF),
)

/**
 * Sets the same roles as LightColors, so switching mode swaps every customised role together.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFA0CAFD),
    onPrimary = Color(0xFF003259),
    primaryContainer = Color(0xFF10487E),
    onPrimaryContainer = Color(0xFFD2E4FF),
    secondary = Color(0xFFB5CCB7),
    onSecondary = Color(0xFF213524),
    secondaryContainer = Color(0xFF374B3A),
    onSecondaryContainer = Color(0xFFD1E8D2),
    tertiary = Color(0xFFE5BBF5),
    onTertiary = Color(0xFF45275A),
    background = Color(0xFF111418),
    onBackground = Color(0xFFE2E2E6),
    surface = Color(0xFF111418),
    onSurface = Color(0xFFE2E2E6),
    surfaceVariant = Color(0xFF43474E),
    onSurfaceVariant = Color(0xFFC3C6CF),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
)

/**
 * Material 3 theme of the app. LIGHT and DARK force their scheme; SYSTEM follows [darkTheme].
 */
@Composable
fun GarveRexTheme(
    themeMode: ThemeMode,
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // The `when` is exhaustive over ThemeMode with no else, so a new mode will not compile without
    // a branch. Only SYSTEM reads darkTheme, whose default comes from isSystemInDarkTheme; callers
    // can pass darkTheme explicitly, e.g. in previews.
    val useDark = when (themeMode) {
        ThemeMode.SYSTEM -> darkTheme
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    // The chosen scheme is the only thing set; typography and shapes stay as MaterialTheme's
    // defaults.
    MaterialTheme(
        colorScheme = if (useDark) DarkColors else LightColors,
        content = content
    )
}
