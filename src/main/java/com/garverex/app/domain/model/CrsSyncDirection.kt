/*
 * Lists the ways CRS sync can run. TWO_WAY reports true for both includesPull and includesPush.
 */
package com.garverex.app.domain.model

enum class CrsSyncDirection {
    PULL_FROM_PLATFORM,
    PUSH_TO_PLATFORM,
    TWO_WAY;

    val includesPull: Boolean
        get() = this == PULL_FROM_PLATFORM || this == TWO_WAY

    val includesPush: Boolean
        get() = this == PUSH_TO_PLATFORM || this == TWO_WAY
}
