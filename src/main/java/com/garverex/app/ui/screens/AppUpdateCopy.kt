/*
 * Holds the text for an app update screen as plain strings: a title, a description, labels for
 * shown values and captions for the actions.
 */
package com.garverex.app.ui.screens

/**
 * As a data class, two instances are equal only when all fourteen strings match, and copy can
 * replace single strings.
 */
internal data class AppUpdateCopy(
    val title: String,
    val description: String,
    val autoCheckLabel: String,
    val currentVersionLabel: String,
    val sourceLabel: String,
    val lastCheckedLabel: String,
    val latestVersionLabel: String,
    val notesLabel: String,
    val checkNowAction: String,
    val downloadAndInstallAction: String,
    val installDownloadedAction: String,
    val allowInstallsAction: String,
    val openDownloadsAction: String,
    val openPageAction: String,
)
