/*
 * Enumerates the six practice kinds that a guidance can recommend.
 */
package com.garverex.app.domain.model

enum class MentalExercisePractice {
    HYPNOSIS,
    MEDITATION,
    BREATHWORK,
    BODY_SCAN,
    GUIDED_IMAGERY,
    MENTAL_REHEARSAL
}
