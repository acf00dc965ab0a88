/*
 * Holds one immutable snapshot of the app-update screen: the installed version, what the last
 * check found, download progress and a status message. Its defaults describe the state before any
 * check or download has run.
 */
package com.garverex.app.presentation.state

/**
 * The latest-version, download and timestamp fields stay null until set, so null means unknown
 * rather than zero. The data class copy function lets one field change while the others carry
 * over.
 */
data class AppUpdateUiState(
    val autoCheckEnabled: Boolean = false,
    val currentVersionName: String = "",
    val currentVersionCode: Int = 0,
    val sourcePageUrl: String = "https://downloads.example/app",
    val latestVersionName: String? = null,
    val latestVersionCode: Int? = null,
    val downloadUrl: String? = null,
    val releaseNotes: String? = null,
    val updateAvailable: Boolean = false,
    val isChecking: Boolean = false,
    val isDownloading: Boolean = false,
    val downloadProgressPercent: Int? = null,
    val activeDownloadId: Long? = null,
    val downloadedApkReady: Boolean = false,
    val lastCheckedEpochMillis: Long? = null,
    val statusMessage: String? = null
)
