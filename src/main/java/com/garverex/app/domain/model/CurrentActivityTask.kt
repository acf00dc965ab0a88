/*
 * Lists eleven task kinds as plain constants, spanning work, outings, breaks and evening
 * wind-down.
 */
package com.garverex.app.domain.model

enum class CurrentActivityTask {
    DEEP_WORK,
    PLANNING,
    CREATIVE_WORK,
    ADMIN,
    WALK,
    ERRANDS,
    RESET_BREAK,
    MEAL_BREAK,
    WIND_DOWN,
    QUIET_HOME,
    SLEEP_PREP
}
