/*
 * Names the two levels a check-in suggestion can carry, with declaration order setting each
 * ordinal.
 */
package com.garverex.app.domain.model

enum class HealthCheckInLevel {
    RECOVERY_WATCH,
    CHECK_IN,
}
