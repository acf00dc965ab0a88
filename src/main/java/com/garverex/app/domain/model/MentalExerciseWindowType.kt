/*
 * Four mental exercise window kinds, in fixed declaration order.
 */
package com.garverex.app.domain.model

enum class MentalExerciseWindowType {
    RECEPTIVE,
    GENTLE_RESET,
    WIND_DOWN,
    SLEEP_PREP,
}
