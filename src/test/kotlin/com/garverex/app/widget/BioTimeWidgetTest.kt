/*
 * Checks the home-screen widget end to end through Robolectric's AppWidgetManager and AlarmManager
 * shadows. Broadcasts go straight to BioTimeWidgetProvider, and painted RemoteViews are read back
 * through getViewFor. Expected texts come from BioTimeSurfaceSnapshotLoader and the mode stored in
 * BioTimeWidgetPreferences for each widget id. The first test follows one widget's life from
 * manifest lookup through update, alarm refresh, delete and disable. The second drives
 * BioTimeWidgetConfigureActivity and checks the mode it stores and the result it returns.
 */
package com.garverex.app.widget

import android.app.Activity
import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garverex.app.BioTimeWidgetConfigureActivity
import com.garverex.app.BioTimeWidgetProvider
import com.garverex.app.R
import com.garverex.app.domain.model.HomeWidgetMode
import com.garverex.app.util.BioTimeSurfaceSnapshotLoader
import com.garverex.app.util.BioTimeWidgetPreferences
import com.garverex.app.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J13: widgets added to the home screen, painted by the provider and chosen in the configure activity. */
@RunWith(RobolectricTestRunner::class)
class BioTimeWidgetTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val provider = ComponentName(context, BioTimeWidgetProvider::class.java)

    /**
     * Null until the widget has been painted, so the waits use it as their readiness test.
     */
    private fun text(widgetId: Int, viewId: Int): String? =
        widgets.getViewFor(widgetId)?.findViewById<TextView>(viewId)?.text?.toString()

    /**
     * The explicit component delivers the broadcast to the provider alone.
     */
    private fun broadcast(action: String, configure: Intent.() -> Unit = {}) =
        context.sendBroadcast(Intent(action).setComponent(provider).apply(configure))

    /**
     * Keeps only the alarms whose saved intent carries the widget refresh action.
     */
    private fun refreshAlarms() = alarms.scheduledAlarms.filter {
        shadowOf(it.operation).savedIntent.action == "com.garverex.app.action.REFRESH_WIDGETS"
    }

    @Test
    fun updatePaintsEachWidgetInItsModeAndTheRefreshAlarmDeleteAndDisableFollow() {
        // The launcher finds the provider and its widget info through the manifest.
        val receiver = context.packageManager.queryBroadcastReceivers(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.packageName), PackageManager.GET_META_DATA
        ).single().activityInfo
        assertEquals(provider.className, receiver.name)
        assertEquals(R.xml.biotime_widget_info, receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))

        widgets.bindAppWidgetId(1, provider)
        widgets.bindAppWidgetId(2, provider)
        // Only widget 2 gets a mode. Widget 1 has none and paints as FOCUS ("BioTime focus").
        BioTimeWidgetPreferences.setMode(context, 2, HomeWidgetMode.SLEEP)
        // Loaded before and after the update, because the displayed minute can change between
        // them.
        val before = runBlocking { BioTimeSurfaceSnapshotLoader.load(context) }

        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE) { putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(1, 2)) }
        waitFor("both widgets painted") { text(1, R.id.widgetBioTime) != null && text(2, R.id.widgetBioTime) != null }
        val snapshot = runBlocking { BioTimeSurfaceSnapshotLoader.load(context) }
        // The minute may turn between the two loads.
        assertTrue(text(1, R.id.widgetBioTime) in setOf(before.bioTime, snapshot.bioTime))
        assertEquals("BioTime focus", text(1, R.id.widgetHeader))
        assertEquals("Phase", text(1, R.id.widgetPrimaryLabel))
        assertEquals(snapshot.phase, text(1, R.id.widgetPrimaryValue))
        assertEquals(snapshot.sourceLine, text(1, R.id.widgetSourceLine))
        assertEquals("Sleep and evening", text(2, R.id.widgetHeader))
        assertEquals("Bedtime", text(2, R.id.widgetPrimaryLabel))
        assertEquals(snapshot.bedtime, text(2, R.id.widgetPrimaryValue))
        assertEquals(snapshot.sleepWindow, text(2, R.id.widgetSecondaryValue))

        // The 15-minute refresh alarm repaints every widget in its current mode.
        val alarm = refreshAlarms().single()
        // 15 × 60 × 1000 = 900,000 ms.
        assertEquals(15 * 60 * 1000L, alarm.intervalMs)
        // Changed before the alarm fires, so the repaint has to read each widget's mode at firing
        // time.
        BioTimeWidgetPreferences.setMode(context, 1, HomeWidgetMode.RHYTHM)
        alarms.fireAlarm(alarm)
        waitFor("widget 1 repainted in RHYTHM") { text(1, R.id.widgetHeader) == "Rhythm today" }
        assertEquals("Mood", text(1, R.id.widgetPrimaryLabel))

        // Deleting widget 2 drops its stored mode, so it reads back as FOCUS. Widget 1 keeps
        // RHYTHM. Disabling the last widget cancels the refresh alarm.
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DELETED) { putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 2) }
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        waitFor("delete and disable handled") { refreshAlarms().isEmpty() }
        assertEquals(HomeWidgetMode.FOCUS, BioTimeWidgetPreferences.getMode(context, 2))
        assertEquals(HomeWidgetMode.RHYTHM, BioTimeWidgetPreferences.getMode(context, 1))
    }

    @Test
    fun configureStoresTheChosenModePaintsTheWidgetAndReturnsOk() {
        widgets.bindAppWidgetId(5, provider)
        val intent = Intent(context, BioTimeWidgetConfigureActivity::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5)
        ActivityScenario.launchActivityForResult<BioTimeWidgetConfigureActivity>(intent).use { scenario ->
            compose.onNodeWithText("Choose your widget style").assertExists()
            // Picking a style stores SLEEP for widget 5, paints it and finishes with RESULT_OK and
            // the same widget id.
            compose.onNodeWithText("Sleep and evening").performClick()
            waitFor("widget 5 painted") { text(5, R.id.widgetHeader) != null }
            assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
            assertEquals(5, scenario.result.resultData.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        }
        assertEquals(HomeWidgetMode.SLEEP, BioTimeWidgetPreferences.getMode(context, 5))
        assertEquals("Sleep and evening", text(5, R.id.widgetHeader))

        // Without a widget id there is nothing to configure: the placement is cancelled.
        ActivityScenario.launchActivityForResult<BioTimeWidgetConfigureActivity>(
            Intent(context, BioTimeWidgetConfigureActivity::class.java)
        ).use { assertEquals(Activity.RESULT_CANCELED, it.result.resultCode) }
    }
}
