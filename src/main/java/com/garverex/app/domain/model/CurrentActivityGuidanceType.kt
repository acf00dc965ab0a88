/*
 * Declares four activity-guidance categories as plain constants with no attached data.
 */
package com.garverex.app.domain.model

enum class CurrentActivityGuidanceType {
    FOCUS,
    LIGHT_ACTIVITY,
    RESET,
    REST
}
