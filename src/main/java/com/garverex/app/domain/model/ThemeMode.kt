/*
 * Enumerates the three theme modes, SYSTEM, LIGHT and DARK, carrying no extra data.
 */
package com.garverex.app.domain.model

enum class ThemeMode {
    SYSTEM,
    LIGHT,
    DARK
}
