/*
 * Two alarm modes: a fixed standard time or a bio-time smart window.
 */
package com.garverex.app.domain.model

enum class AlarmMode {
    STANDARD_TIME,
    BIO_TIME_SMART_WINDOW,
}
