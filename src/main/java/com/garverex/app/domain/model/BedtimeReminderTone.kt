/*
 * Three tone styles available for bedtime reminders.
 */
package com.garverex.app.domain.model

enum class BedtimeReminderTone {
    GENTLE,
    REFLECTIVE,
    MINIMAL,
}
