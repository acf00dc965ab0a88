/*
 * Names the nine fields that an UpdateSlider event can target.
 */
package com.garverex.app.presentation.event

enum class InputField {
    SLEEP_QUALITY,
    FATIGUE,
    STRESS,
    MORNING_ALERTNESS,
    EVENING_ENERGY,
    CURRENT_MOOD,
    CALM_TENSION,
    MENTAL_CLARITY,
    PERCEIVED_JET_LAG
}
