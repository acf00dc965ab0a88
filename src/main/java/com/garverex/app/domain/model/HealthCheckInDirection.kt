/*
 * Names the three directions a check-in suggestion can carry: later, earlier or unsettled.
 */
package com.garverex.app.domain.model

enum class HealthCheckInDirection {
    LATER,
    EARLIER,
    UNSETTLED,
}
