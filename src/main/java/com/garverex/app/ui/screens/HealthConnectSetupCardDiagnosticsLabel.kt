/*
 * Renders the text of a diagnostics toggle, choosing the wording by language and by the current
 * value of a Boolean state passed in.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garverex.app.domain.model.LocalisationLanguage

internal class HealthConnectSetupCardDiagnosticsLabel(
    private val language: LocalisationLanguage,
    private val showDiagnostics: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading showDiagnostics.value during composition ties this text to that state, so when
        // the state changes the label recomposes; true gives the hide wording and false the show
        // wording.
        Text(
            when (language) {
                LocalisationLanguage.CZECH -> {
                    if (showDiagnostics.value) "Skrýt diagnostiku" else "Zobrazit diagnostiku"
                }

                LocalisationLanguage.HUNGARIAN -> {
                    if (showDiagnostics.value) "Diagnosztika elrejtése" else "Diagnosztika megjelenítése"
                }

                // Any language without its own branch gets the English wording from the else
                // branch.
                LocalisationLanguage.SPANISH -> {
                    if (showDiagnostics.value) "Ocultar diagnóstico" else "Mostrar diagnóstico"
                }

                else -> if (showDiagnostics.value) "Hide diagnostics" else "Show diagnostics"
            }
        )
    }
}
