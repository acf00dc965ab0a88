package com.garverex.app.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.health.connect.client.HealthConnectClient

/**
 * Intents that open Health Connect, or the store page of its provider when it is missing or too
 * old. Each starts a new task, so any context can start it.
 */
object HealthConnectIntents {
    /**
     * The provider package appears in both store URIs below.
     */
    private const val PROVIDER_PACKAGE_NAME = "com.google.android.apps.healthdata"
    private const val PLAY_STORE_PACKAGE_NAME = "com.android.vending"

    fun settingsIntent(context: Context): Intent =
        Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * The store's page for the provider, which returns to Health Connect onboarding once it is
     * installed.
     */
    fun installOrUpdateProviderIntent(context: Context): Intent =
        Intent(Intent.ACTION_VIEW)
            .setPackage(PLAY_STORE_PACKAGE_NAME)
            .setData(Uri.parse("market://details?id=$PROVIDER_PACKAGE_NAME&url=healthconnect%3A%2F%2Fonboarding"))
            .putExtra("overlay", true)
            .putExtra("callerId", context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * The same store page over https, which a browser can open.
     */
    fun webFallbackIntent(): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$PROVIDER_PACKAGE_NAME"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
