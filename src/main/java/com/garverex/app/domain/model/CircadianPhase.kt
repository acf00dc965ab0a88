/*
 * Declares five circadian phase constants in a fixed declaration order.
 */
package com.garverex.app.domain.model

enum class CircadianPhase {
    NIGHT_RECOVERY,
    MORNING_ACTIVATION,
    DAY_FOCUS,
    EVENING_UNWIND,
    LATE_ACTIVE
}
