/*
 * Defines the default redirect URI that CrsPlatformSyncState starts with.
 */
package com.garverex.app.domain.model

const val DEFAULT_CRS_PLATFORM_REDIRECT_URI = "garverex://oauth/crs"
