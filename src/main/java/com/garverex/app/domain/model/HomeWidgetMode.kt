/*
 * Enumerates the three modes available for the home widget.
 */
package com.garverex.app.domain.model

enum class HomeWidgetMode {
    FOCUS,
    RHYTHM,
    SLEEP
}
