/*
 * Renders the app's home-screen widgets from one snapshot loaded by BioTimeSurfaceSnapshotLoader.
 * updateAll finds the placed instances of BioTimeWidgetProvider and passes their ids to update.
 * update loads the snapshot once, reads each widget's HomeWidgetMode from BioTimeWidgetPreferences
 * and pushes a RemoteViews built for that mode. If the load throws, each id gets a fixed English
 * error layout instead. Both layouts use widget_biotime and the same tap target, which opens
 * MainActivity.
 */
package com.garverex.app.util

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews

import com.garverex.app.BioTimeWidgetProvider
import com.garverex.app.MainActivity
import com.garverex.app.R
import com.garverex.app.domain.model.HomeWidgetMode
import com.garverex.app.domain.model.LocalisationLanguage

object BioTimeHomeWidgetUpdater {
    /**
     * A fixed request code keeps the PendingIntent's identity stable. With FLAG_UPDATE_CURRENT,
     * each rebuild updates the same PendingIntent rather than adding another.
     */
    private const val OPEN_APP_REQUEST_CODE = 4301
    /**
     * Set as the action of the launcher intent, so it is part of the intent that identifies the
     * PendingIntent.
     */
    private const val ACTION_OPEN_FROM_WIDGET = "com.garverex.app.action.OPEN_FROM_WIDGET"

    suspend fun updateAll(context: Context) {
        // The application context is used for the manager, the snapshot load and the views, so no
        // caller's Activity context is kept in them.
        val appContext = context.applicationContext
        val manager = AppWidgetManager.getInstance(appContext)
        val appWidgetIds = manager.getAppWidgetIds(
            ComponentName(appContext, BioTimeWidgetProvider::class.java)
        )

        // With no widget placed, nothing is loaded or drawn.
        if (appWidgetIds.isEmpty()) {
            return
        }

        update(appContext, appWidgetIds)
    }

    /**
     * Can also be called with a chosen set of ids; an empty array returns before the snapshot is
     * loaded.
     */
    suspend fun update(context: Context, appWidgetIds: IntArray) {
        if (appWidgetIds.isEmpty()) {
            return
        }

        val appContext = context.applicationContext
        val manager = AppWidgetManager.getInstance(appContext)
        // Any exception from the load goes to the error branch. A failed load therefore still
        // redraws every given widget, rather than leaving its old content on screen.
        val snapshotResult = runCatching { BioTimeSurfaceSnapshotLoader.load(appContext) }
        snapshotResult.fold(
            onSuccess = { snapshot ->
                appWidgetIds.forEach { appWidgetId ->
                    val mode = BioTimeWidgetPreferences.getMode(appContext, appWidgetId)
                    manager.updateAppWidget(appWidgetId, buildViews(appContext, snapshot, mode))
                }
            },
            onFailure = {
                appWidgetIds.forEach { appWidgetId ->
                    manager.updateAppWidget(
                        appWidgetId,
                        buildErrorViews(appContext, "Open GarveRex to refresh this widget.")
                    )
                }
            }
        )
    }

    private fun buildViews(
        context: Context,
        snapshot: BioTimeSurfaceSnapshot,
        mode: HomeWidgetMode
    ): RemoteViews {
        // The same fields are written on every build, and the RemoteViews is passed to
        // updateAppWidget for the whole widget.
        val views = RemoteViews(context.packageName, R.layout.widget_biotime)
        views.setTextViewText(R.id.widgetHeader, headerForMode(mode, snapshot.language))
        views.setTextViewText(R.id.widgetBioTime, snapshot.bioTime)
        views.setTextViewText(R.id.widgetStandardTime, standardTimeLabel(snapshot))
        views.setTextViewText(R.id.widgetUpdated, snapshot.updatedAt)
        views.setTextViewText(R.id.widgetSourceLine, snapshot.sourceLine)

        // Each mode fills the same five slots with different snapshot fields. For example, SLEEP
        // with SPANISH gives "Dormir" over bedtime, "Ventana de sueño" over sleepWindow, and
        // dailyCoach as the footer. offsetSummary and dailyCoach each appear in two modes, in
        // different slots.
        val lines = when (mode) {
            HomeWidgetMode.FOCUS -> WidgetLines(
                primaryLabel = snapshot.language.label("Phase"),
                primaryValue = snapshot.phase,
                secondaryLabel = snapshot.language.label("One step"),
                secondaryValue = snapshot.dailyCoach,
                footer = snapshot.offsetSummary
            )

            HomeWidgetMode.RHYTHM -> WidgetLines(
                primaryLabel = snapshot.language.label("Mood"),
                primaryValue = snapshot.mood,
                secondaryLabel = snapshot.language.label("BioTime"),
                secondaryValue = snapshot.offsetSummary,
                footer = snapshot.calibrationLine
            )

            HomeWidgetMode.SLEEP -> WidgetLines(
                primaryLabel = snapshot.language.label("Bedtime"),
                primaryValue = snapshot.bedtime,
                secondaryLabel = snapshot.language.label("Sleep window"),
                secondaryValue = snapshot.sleepWindow,
                footer = snapshot.dailyCoach
            )
        }

        views.setTextViewText(R.id.widgetPrimaryLabel, lines.primaryLabel)
        views.setTextViewText(R.id.widgetPrimaryValue, lines.primaryValue)
        views.setTextViewText(R.id.widgetSecondaryLabel, lines.secondaryLabel)
        views.setTextViewText(R.id.widgetSecondaryValue, lines.secondaryValue)
        views.setTextViewText(R.id.widgetFooter, lines.footer)
        // The click is bound to the root, so a tap anywhere on the widget opens the app.
        views.setOnClickPendingIntent(R.id.widgetRoot, openAppPendingIntent(context))
        return views
    }

    /**
     * Every text field is written, some with empty strings, so the error layout shows only the
     * status message, the placeholder time and the tap hint.
     */
    private fun buildErrorViews(context: Context, message: String): RemoteViews {
        return RemoteViews(context.packageName, R.layout.widget_biotime).apply {
            setTextViewText(R.id.widgetHeader, "GarveRex")
            setTextViewText(R.id.widgetBioTime, "--:--")
            setTextViewText(R.id.widgetStandardTime, "Widget needs a refresh")
            setTextViewText(R.id.widgetPrimaryLabel, "Status")
            setTextViewText(R.id.widgetPrimaryValue, message)
            setTextViewText(R.id.widgetSecondaryLabel, "")
            setTextViewText(R.id.widgetSecondaryValue, "")
            setTextViewText(R.id.widgetFooter, "Tap to open GarveRex")
            setTextViewText(R.id.widgetUpdated, "")
            setTextViewText(R.id.widgetSourceLine, "")
            setOnClickPendingIntent(R.id.widgetRoot, openAppPendingIntent(context))
        }
    }

    /**
     * The header depends on both mode and language. Both whens are exhaustive, so a new mode or
     * language will not compile until it has a case here.
     */
    private fun headerForMode(mode: HomeWidgetMode, language: LocalisationLanguage): String {
        return when (mode) {
            HomeWidgetMode.FOCUS -> when (language) {
                LocalisationLanguage.ENGLISH -> "BioTime focus"
                LocalisationLanguage.SPANISH -> "BioTime central"
                LocalisationLanguage.CZECH -> "BioTime fokus"
                LocalisationLanguage.HUNGARIAN -> "BioTime fókusz"
            }

            HomeWidgetMode.RHYTHM -> when (language) {
                LocalisationLanguage.ENGLISH -> "Rhythm today"
                LocalisationLanguage.SPANISH -> "Ritmo de hoy"
                LocalisationLanguage.CZECH -> "Rytmus dnes"
                LocalisationLanguage.HUNGARIAN -> "Mai ritmus"
            }

            HomeWidgetMode.SLEEP -> when (language) {
                LocalisationLanguage.ENGLISH -> "Sleep and evening"
                LocalisationLanguage.SPANISH -> "Sueño y noche"
                LocalisationLanguage.CZECH -> "Spánek a večer"
                LocalisationLanguage.HUNGARIAN -> "Alvás és este"
            }
        }
    }

    /**
     * Only Spanish changes the prefix. For example, standardTime "07:30" gives "Estándar 07:30" in
     * Spanish and "Standard 07:30" in the other three languages.
     */
    private fun standardTimeLabel(snapshot: BioTimeSurfaceSnapshot): String {
        return when (snapshot.language) {
            LocalisationLanguage.ENGLISH -> "Standard ${snapshot.standardTime}"
            LocalisationLanguage.SPANISH -> "Estándar ${snapshot.standardTime}"
            LocalisationLanguage.CZECH -> "Standard ${snapshot.standardTime}"
            LocalisationLanguage.HUNGARIAN -> "Standard ${snapshot.standardTime}"
        }
    }

    /**
     * Takes an English key and returns its translation for the receiver language. Any key with no
     * branch is returned unchanged, so a misspelled key shows as English text.
     */
    private fun LocalisationLanguage.label(english: String): String {
        return when (english) {
            "BioTime" -> "BioTime"
            "CRS" -> "CRS"
            "Mood" -> when (this) {
                LocalisationLanguage.ENGLISH -> "Mood"
                LocalisationLanguage.SPANISH -> "Estado"
                LocalisationLanguage.CZECH -> "Naladění"
                LocalisationLanguage.HUNGARIAN -> "Hangulat"
            }

            "Rhythm" -> when (this) {
                LocalisationLanguage.ENGLISH -> "Rhythm"
                LocalisationLanguage.SPANISH -> "Ritmo"
                LocalisationLanguage.CZECH -> "Rytmus"
                LocalisationLanguage.HUNGARIAN -> "Ritmus"
            }

            "Phase" -> when (this) {
                LocalisationLanguage.ENGLISH -> "Phase"
                LocalisationLanguage.SPANISH -> "Fase"
                LocalisationLanguage.CZECH -> "Fáze"
                LocalisationLanguage.HUNGARIAN -> "Fázis"
            }

            "One step" -> when (this) {
                LocalisationLanguage.ENGLISH -> "One step"
                LocalisationLanguage.SPANISH -> "Un paso"
                LocalisationLanguage.CZECH -> "Jeden krok"
                LocalisationLanguage.HUNGARIAN -> "Egy lépés"
            }

            "Sleep window" -> when (this) {
                LocalisationLanguage.ENGLISH -> "Sleep window"
                LocalisationLanguage.SPANISH -> "Ventana de sueño"
                LocalisationLanguage.CZECH -> "Okno spánku"
                LocalisationLanguage.HUNGARIAN -> "Alvásablak"
            }

            "Bedtime" -> when (this) {
                LocalisationLanguage.ENGLISH -> "Bedtime"
                LocalisationLanguage.SPANISH -> "Dormir"
                LocalisationLanguage.CZECH -> "Spánek"
                LocalisationLanguage.HUNGARIAN -> "Lefekvés"
            }

            else -> english
        }
    }

    private fun openAppPendingIntent(context: Context): PendingIntent {
        // The builder lambda runs on the launcher intent and sets the widget action before the
        // intent is wrapped.
        val intent = MainActivity.createLauncherIntent(context) {
            action = ACTION_OPEN_FROM_WIDGET
        }
        // FLAG_IMMUTABLE stops the intent from being changed by whoever fires it. Apps targeting
        // Android 12 or later must state a mutability flag here.
        return PendingIntent.getActivity(
            context,
            OPEN_APP_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Holds the five texts that depend on the mode, so buildViews writes them to the layout in one
     * place after the when.
     */
    private data class WidgetLines(
        val primaryLabel: String,
        val primaryValue: String,
        val secondaryLabel: String,
        val secondaryValue: String,
        val footer: String
    )
}
