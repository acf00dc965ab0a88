/*
 * Lets the user pick how one home-screen widget is shown, then saves that choice and repaints that
 * widget. onCreate reads the widget id from the launching intent and shows WidgetModePicker in the
 * language held in the settings flow. Each card click passes a HomeWidgetMode back to onCreate's
 * callback, which still holds the captured widget id. The mode is saved before the update call,
 * and the result is set before finish. The remaining functions map a mode and a language to fixed
 * display strings.
 */
package com.garverex.app

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.garverex.app.data.preferences.SettingsDataStore
import com.garverex.app.domain.model.HomeWidgetMode
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.util.BioTimeHomeWidgetUpdater
import com.garverex.app.util.BioTimeWidgetPreferences
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Opened by the launcher when a widget is added: the chosen mode is stored for that widget, the
 * widget is painted and RESULT_OK tells the launcher to keep it.
 */
class BioTimeWidgetConfigureActivity : ComponentActivity() {
    /**
     * If the launching intent carries no valid widget id, onCreate ends at once; otherwise it
     * shows the picker and waits for a tap.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Leaving without a choice cancels the widget placement.
        setResult(RESULT_CANCELED)
        // A null intent and an intent without the extra both yield INVALID_APPWIDGET_ID, so one
        // check covers both cases.
        val appWidgetId = intent?.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        // With no widget id there is nothing to store or repaint, so the activity closes with the
        // cancelled result set just above.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        // Only the language field of the settings is used, and the flow is not read until
        // collectAsState collects it inside setContent.
        val languageFlow = SettingsDataStore(applicationContext).settingsFlow.map { it.language }
        setContent {
            // English is shown until the DataStore first emits, so the first frame can be English
            // and then switch to the saved language.
            val language by languageFlow.collectAsState(initial = LocalisationLanguage.ENGLISH)
            MaterialTheme {
                Surface {
                    WidgetModePicker(
                        language = language,
                        onModeSelected = { mode ->
                            lifecycleScope.launch {
                                // These four steps run in order inside one coroutine tied to the
                                // activity's lifecycle, so if the activity is destroyed first, the
                                // later steps may not run and the earlier cancelled result stands.
                                BioTimeWidgetPreferences.setMode(applicationContext, appWidgetId, mode)
                                BioTimeHomeWidgetUpdater.update(applicationContext, intArrayOf(appWidgetId))
                                // The widget id is echoed back in the result intent, together with
                                // RESULT_OK, so the launcher keeps this widget instead of removing
                                // it.
                                setResult(
                                    RESULT_OK,
                                    Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                                )
                                finish()
                            }
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun WidgetModePicker(
    language: LocalisationLanguage,
    onModeSelected: (HomeWidgetMode) -> Unit,
) {
    // A lazy column holds the title, the subtitle and the mode cards, with 20dp padding around the
    // list and 14dp between items.
    LazyColumn(
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Text(
                text = pickerTitle(language),
                style = MaterialTheme.typography.headlineMedium,
            )
        }
        item {
            Text(
                text = pickerSubtitle(language),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.78f),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        // One card is made for each HomeWidgetMode constant, in declaration order. A new constant
        // adds a card, and the exhaustive when blocks below must then gain a branch for it.
        items(HomeWidgetMode.entries) { mode ->
            val title = widgetModeTitle(mode, language)
            val description = widgetModeDescription(mode, language)
            // Keying remember on both the callback and the mode keeps the same lambda across
            // recompositions until either changes, so WidgetModeCard gets a stable onClick.
            val onClick = remember(onModeSelected, mode) {
                { onModeSelected(mode) }
            }
            WidgetModeCard(
                title = title,
                description = description,
                onClick = onClick,
            )
        }
    }
}

@Composable
private fun WidgetModeCard(
    title: String,
    description: String,
    onClick: () -> Unit,
) {
    // The whole card, stretched to full width, is the click target. The surface colour is drawn at
    // 0.88 alpha so the card stands slightly apart from the Surface behind it.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.88f),
            contentColor = MaterialTheme.colorScheme.onSurface,
        ),
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(text = title, style = MaterialTheme.typography.titleLarge)
            // The description is dimmed to 0.74 alpha under the full-strength title, a little more
            // than the 0.78 used for the picker's subtitle.
            Text(
                text = description,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.74f),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * The when has no else branch, so every LocalisationLanguage constant must have its own string
 * here.
 */
private fun pickerTitle(language: LocalisationLanguage): String =
    when (language) {
        LocalisationLanguage.ENGLISH -> "Choose your widget style"
        LocalisationLanguage.CZECH -> "Vyberte styl widgetu"
        LocalisationLanguage.SPANISH -> "Elige el estilo del widget"
        LocalisationLanguage.HUNGARIAN -> "Válassz widgetstílust"
    }

/**
 * Same exhaustive pattern as pickerTitle, supplying the line shown under the heading.
 */
private fun pickerSubtitle(language: LocalisationLanguage): String =
    when (language) {
        LocalisationLanguage.ENGLISH -> "GarveRex can show the piece of your rhythm that feels most useful on the home screen."
        LocalisationLanguage.CZECH -> "GarveRex může na ploše ukázat BioTime podle toho, co chcete mít nejblíž."
        LocalisationLanguage.SPANISH -> "GarveRex puede mostrar en la pantalla principal lo que te resulte más útil ahora."
        LocalisationLanguage.HUNGARIAN -> "A GarveRex a kezdőképernyőn azt mutathatja, ami neked most a leghasznosabb."
    }

/**
 * The text is chosen by mode first and then by language; for example, FOCUS with SPANISH yields
 * "BioTime central".
 */
private fun widgetModeTitle(
    mode: HomeWidgetMode,
    language: LocalisationLanguage,
): String =
    when (mode) {
        HomeWidgetMode.FOCUS -> when (language) {
            LocalisationLanguage.ENGLISH -> "BioTime focus"
            LocalisationLanguage.CZECH -> "BioTime fokus"
            LocalisationLanguage.SPANISH -> "BioTime central"
            LocalisationLanguage.HUNGARIAN -> "BioTime fókusz"
        }
        HomeWidgetMode.RHYTHM -> when (language) {
            LocalisationLanguage.ENGLISH -> "Rhythm today"
            LocalisationLanguage.CZECH -> "Rytmus dnes"
            LocalisationLanguage.SPANISH -> "Ritmo de hoy"
            LocalisationLanguage.HUNGARIAN -> "Mai ritmus"
        }
        HomeWidgetMode.SLEEP -> when (language) {
            LocalisationLanguage.ENGLISH -> "Sleep and evening"
            LocalisationLanguage.CZECH -> "Spánek a večer"
            LocalisationLanguage.SPANISH -> "Sueño y noche"
            LocalisationLanguage.HUNGARIAN -> "Alvás és este"
        }
    }

/**
 * Same two-level lookup as widgetModeTitle; for example, RHYTHM with CZECH yields "BioTime s
 * naladěním, CRS a dnešním rytmem."
 */
private fun widgetModeDescription(
    mode: HomeWidgetMode,
    language: LocalisationLanguage,
): String =
    when (mode) {
        HomeWidgetMode.FOCUS -> when (language) {
            LocalisationLanguage.ENGLISH -> "Large BioTime, standard time, current phase, and a short rhythm cue."
            LocalisationLanguage.CZECH -> "Velký BioTime, standardní čas, fáze a krátký rytmický kontext."
            LocalisationLanguage.SPANISH -> "BioTime grande, hora estándar, fase y un contexto breve del ritmo."
            LocalisationLanguage.HUNGARIAN -> "Nagy BioTime, standard idő, fázis és rövid ritmuskontekstus."
        }
        HomeWidgetMode.RHYTHM -> when (language) {
            LocalisationLanguage.ENGLISH -> "BioTime with mood, CRS, and today's rhythm snapshot."
            LocalisationLanguage.CZECH -> "BioTime s naladěním, CRS a dnešním rytmem."
            LocalisationLanguage.SPANISH -> "BioTime con estado, CRS y el ritmo de hoy."
            LocalisationLanguage.HUNGARIAN -> "BioTime hangulattal, CRS-sel és a mai ritmussal."
        }
        HomeWidgetMode.SLEEP -> when (language) {
            LocalisationLanguage.ENGLISH -> "BioTime with the sleep window and suggested evening timing."
            LocalisationLanguage.CZECH -> "BioTime se spánkovým oknem a doporučeným večerním časem."
            LocalisationLanguage.SPANISH -> "BioTime con ventana de sueño y hora sugerida para la noche."
            LocalisationLanguage.HUNGARIAN -> "BioTime alvásablakkal és ajánlott esti idővel."
        }
    }
