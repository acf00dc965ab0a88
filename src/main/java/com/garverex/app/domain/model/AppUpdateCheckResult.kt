/*
 * Result of an update check; the defaults mean no update was found, stamped with the time the
 * object is built.
 */
package com.garverex.app.domain.model

data class AppUpdateCheckResult(
    val sourcePageUrl: String = DEFAULT_APP_UPDATE_PAGE_URL,
    val checkedAtEpochMillis: Long = System.currentTimeMillis(),
    val updateAvailable: Boolean = false,
    val latestVersionName: String? = null,
    val latestVersionCode: Int? = null,
    val downloadUrl: String? = null,
    val releaseNotes: String? = null,
    val detail: String = "",
)
