/*
 * Enumerates five readiness statuses for a mental exercise window.
 */
package com.garverex.app.domain.model

enum class MentalExerciseReadinessStatus {
    READY_NOW,
    BRIEF_NOW,
    NEXT_BETTER,
    SLEEP_PREP_NOW,
    RECOVERY_GENTLE
}
