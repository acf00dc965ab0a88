/*
 * Keeps one repeating alarm that broadcasts the refresh action to the widget provider every
 * fifteen minutes, but only while at least one provider widget exists. Scheduling and cancelling
 * both build the same PendingIntent (same request code, target and action), which is how
 * cancelling finds the alarm that scheduling set.
 */
package com.garverex.app.util

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.garverex.app.BioTimeWidgetProvider

internal class BioTimeWidgetRefreshScheduler(context: Context) {
    private val appContext = context.applicationContext
    private val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    fun scheduleRepeatingRefresh() {
        if (!hasWidgets()) {
            cancelRefresh()
            return
        }
        val pendingIntent = refreshPendingIntent()
        // An inexact RTC alarm may be batched by the system and does not wake a sleeping device;
        // the first fire comes one full interval from now.
        alarmManager.setInexactRepeating(
            AlarmManager.RTC,
            System.currentTimeMillis() + REFRESH_INTERVAL_MILLIS,
            REFRESH_INTERVAL_MILLIS,
            pendingIntent
        )
    }

    fun cancelRefresh() {
        val pendingIntent = refreshPendingIntent()
        alarmManager.cancel(pendingIntent)
        // Also cancelling the PendingIntent itself means a later getBroadcast builds a fresh one.
        pendingIntent.cancel()
    }

    fun hasWidgets(): Boolean {
        val manager = AppWidgetManager.getInstance(appContext)
        return manager.getAppWidgetIds(ComponentName(appContext, BioTimeWidgetProvider::class.java)).isNotEmpty()
    }

    private fun refreshPendingIntent(): PendingIntent = PendingIntent.getBroadcast(
        appContext,
        REFRESH_REQUEST_CODE,
        Intent(appContext, BioTimeWidgetProvider::class.java).setAction(BioTimeWidgetProvider.ACTION_REFRESH_WIDGETS),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    private companion object {
        const val REFRESH_INTERVAL_MILLIS = 15 * 60 * 1000L
        const val REFRESH_REQUEST_CODE = 4137
    }
}
