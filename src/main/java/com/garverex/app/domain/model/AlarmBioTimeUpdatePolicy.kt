/*
 * Two policies: lock a scheduled alarm, or follow the latest bio-time.
 */
package com.garverex.app.domain.model

enum class AlarmBioTimeUpdatePolicy {
    LOCK_WHEN_SCHEDULED,
    FOLLOW_LATEST_BIOTIME,
}
