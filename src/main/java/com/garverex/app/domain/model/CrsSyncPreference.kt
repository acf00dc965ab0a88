/*
 * Lists the sync preference options, and CrsPlatformSyncState defaults to LOCAL_FIRST.
 */
package com.garverex.app.domain.model

enum class CrsSyncPreference {
    LOCAL_FIRST,
    PLATFORM_FIRST,
    NEWEST_AVAILABLE,
}
