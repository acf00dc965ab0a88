/*
 * Default page address used by AppUpdateCheckResult.sourcePageUrl.
 */
package com.garverex.app.domain.model

const val DEFAULT_APP_UPDATE_PAGE_URL = "https://updates.example/garverex"
