/*
 * Enumerates three privacy levels for lock-screen bio-time detail.
 */
package com.garverex.app.domain.model

enum class LockScreenBioTimePrivacy {
    SHOW_FULL,
    SHOW_BIO_TIME_ONLY,
    HIDE_DETAILS
}
