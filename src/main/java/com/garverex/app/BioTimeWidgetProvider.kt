package com.garverex.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent

import com.garverex.app.util.BioTimeHomeWidgetUpdater
import com.garverex.app.util.BioTimeWidgetPreferences
import com.garverex.app.util.BioTimeWidgetRefreshScheduler

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BioTimeWidgetProvider : AppWidgetProvider() {

    override fun onReceive(context: Context, intent: Intent) {
        // The 15-minute refresh alarm repaints every placed widget.
        if (intent.action == ACTION_REFRESH_WIDGETS) {
            updateAsync { BioTimeHomeWidgetUpdater.updateAll(context) }
            return
        }
        super.onReceive(context, intent)
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        updateAsync { BioTimeHomeWidgetUpdater.update(context, appWidgetIds) }
        BioTimeWidgetRefreshScheduler(context).scheduleRepeatingRefresh()
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        appWidgetIds.forEach { BioTimeWidgetPreferences.delete(context, it) }
    }

    override fun onDisabled(context: Context) {
        BioTimeWidgetRefreshScheduler(context).cancelRefresh()
    }

    /**
     * goAsync keeps the broadcast alive while the snapshot loads; finish runs on every path.
     */
    private fun updateAsync(block: suspend () -> Unit) {
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                block()
            } finally {
                pendingResult.finish()
            }
        }
    }

    companion object {
        /** The action of the refresh alarm that BioTimeWidgetRefreshScheduler sets. */
        const val ACTION_REFRESH_WIDGETS = "com.garverex.app.action.REFRESH_WIDGETS"
    }
}
