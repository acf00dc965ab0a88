/*
 * Eight mood labels; declaration order sets each constant's ordinal.
 */
package com.garverex.app.domain.model

enum class MoodLabel {
    CALM,
    BALANCED,
    FOCUSED,
    DRAINED,
    FLAT,
    TENSE,
    OVERLOADED,
    RESTORATIVE,
}
