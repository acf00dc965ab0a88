/*
 * Stores a display mode for each widget in a private SharedPreferences file, keyed by the fixed
 * prefix followed by the widget id, so widgets never share a setting; writes and deletes use
 * apply, so they are asynchronous.
 */
package com.garverex.app.util

import android.content.Context
import com.garverex.app.domain.model.HomeWidgetMode

internal object BioTimeWidgetPreferences {
    private const val PREFS_NAME = "garverex_widget_prefs"
    private const val KEY_MODE_PREFIX = "widget_mode_"

    fun getMode(context: Context, appWidgetId: Int): HomeWidgetMode {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val stored = prefs.getString("$KEY_MODE_PREFIX$appWidgetId", HomeWidgetMode.FOCUS.name)
        // A missing key yields FOCUS's name, and a stored name matching no enum constant makes
        // valueOf throw, which also resolves to FOCUS.
        return runCatching { HomeWidgetMode.valueOf(stored.orEmpty()) }
            .getOrDefault(HomeWidgetMode.FOCUS)
    }

    fun setMode(context: Context, appWidgetId: Int, mode: HomeWidgetMode) {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString("$KEY_MODE_PREFIX$appWidgetId", mode.name)
            .apply()
    }

    /**
     * Removes only this widget's key; other widgets' modes are left as they are.
     */
    fun delete(context: Context, appWidgetId: Int) {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove("$KEY_MODE_PREFIX$appWidgetId")
            .apply()
    }
}
