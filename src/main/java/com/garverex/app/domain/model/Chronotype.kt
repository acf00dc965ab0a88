/*
 * Declares three chronotype constants, morning, intermediate and evening.
 */
package com.garverex.app.domain.model

enum class Chronotype {
    MORNING,
    INTERMEDIATE,
    EVENING
}
