package com.garverex.app.data.preferences

/**
 * The settings defaults, the same values that AppSettings() and AdaptiveCrsWeights() give.
 */
object GarveRexDefaults {
    const val DEFAULT_ALARM_TARGET_HOUR = 7
    const val DEFAULT_ALARM_TARGET_MINUTE = 0
    const val DEFAULT_ALARM_WINDOW_MINUTES = 30
    const val DEFAULT_SNOOZE_MINUTES = 10
    const val DEFAULT_BEDTIME_REMINDER_LEAD_MINUTES = 30
    const val DEFAULT_RHYTHM_GUIDANCE_LEAD_MINUTES = 10
    const val DEFAULT_RETENTION_DAYS = 30
    const val DEFAULT_APP_UPDATE_AUTO_CHECK_ENABLED = false
    const val DEFAULT_SLEEP_WEIGHT = 0.25
    const val DEFAULT_ACTIVITY_WEIGHT = 0.25
    const val DEFAULT_HRV_WEIGHT = 0.25
    const val DEFAULT_LIGHT_WEIGHT = 0.25
}
