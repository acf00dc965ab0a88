package com.garverex.app.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.garverex.app.domain.model.LocalisationLanguage

/**
 * Selects a top-level destination without stacking duplicate copies of it on the back stack.
 */
private fun navigateToTopLevel(controller: NavHostController, route: String) {
    // Already showing this route, so navigating again would only push a second copy of the same
    // screen.
    if (controller.currentDestination?.route == route) return
    // If the route is already on the back stack, popping back to it keeps its existing entry and
    // state instead of building a new one; inclusive = false leaves that entry in place.
    if (controller.popBackStack(route = route, inclusive = false)) return
    // Only reached when the route is neither current nor on the back stack.
    controller.navigate(route) {
        // Clearing back to the graph's start destination keeps switching between top-level routes
        // from growing the stack without bound.
        popUpTo(controller.graph.findStartDestination().id) {
            // Keeps the state of the popped entries so restoreState can bring it back when the
            // user returns to them.
            saveState = true
        }
        // Prevents a duplicate entry if the same route is requested again while it is on top.
        launchSingleTop = true
        restoreState = true
    }
}

@Composable
private fun FirstRunOnboardingDialog(
    language: com.garverex.app.domain.model.LocalisationLanguage,
    onStartCalibration: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Dismissing from outside the dialog calls the same onDismiss as the dismiss button, so
    // callers cannot tell the two apart.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                when (language) {
                    // The when is exhaustive over LocalisationLanguage with no else branch, so
                    // adding a language fails compilation here until every text gets a
                    // translation.
                    com.garverex.app.domain.model.LocalisationLanguage.CZECH ->
                        "Vítejte v GarveRex"
                    com.garverex.app.domain.model.LocalisationLanguage.SPANISH ->
                        "Bienvenido a GarveRex"
                    com.garverex.app.domain.model.LocalisationLanguage.HUNGARIAN ->
                        "Üdv a BioClockban"
                    com.garverex.app.domain.model.LocalisationLanguage.ENGLISH ->
                        "Welcome to GarveRex"
                },
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    when (language) {
                        com.garverex.app.domain.model.LocalisationLanguage.CZECH ->
                            "BioTime je odhad tělesného času, ne diagnóza. Prvních několik dní se může více hýbat, protože se aplikace kalibruje."
                        com.garverex.app.domain.model.LocalisationLanguage.SPANISH ->
                            "BioTime estima tu reloj corporal; no es un diagnóstico. Durante los primeros días puede moverse más mientras la app calibra."
                        com.garverex.app.domain.model.LocalisationLanguage.HUNGARIAN ->
                            "A BioTime a belső óra becslése, nem diagnózis. Az első napokban többet mozoghat, amíg az app kalibrál."
                        com.garverex.app.domain.model.LocalisationLanguage.ENGLISH ->
                            "BioTime estimates your body-clock timing; it is not a diagnosis. In the first few days it may move more while the app calibrates."
                    },
                )
                Text(
                    when (language) {
                        com.garverex.app.domain.model.LocalisationLanguage.CZECH ->
                            "Začněte jednou věcí denně: spánkem a probuzením, nebo povolením světla a pohybu. Zdravotní data jsou volitelná."
                        com.garverex.app.domain.model.LocalisationLanguage.SPANISH ->
                            "Empieza con una cosa al día: añade sueño y despertar, o permite luz y movimiento. Los datos de salud son opcionales."
                        com.garverex.app.domain.model.LocalisationLanguage.HUNGARIAN ->
                            "Kezdd napi egy dologgal: alvás és ébredés megadásával, vagy fény és mozgás engedélyezésével. Az egészségadatok választhatóak."
                        com.garverex.app.domain.model.LocalisationLanguage.ENGLISH ->
                            "Start with one thing per day: add sleep and wake times, or allow light and movement timing. Health data is optional."
                    },
                )
                Text(
                    when (language) {
                        com.garverex.app.domain.model.LocalisationLanguage.CZECH ->
                            "Když vás BioTime překvapí, otevřete kartu Proč toto BioTime? a držte se jen dnešního jednoho kroku."
                        com.garverex.app.domain.model.LocalisationLanguage.SPANISH ->
                            "Si BioTime te sorprende, abre Por qué este BioTime? y sigue solo el paso de hoy."
                        com.garverex.app.domain.model.LocalisationLanguage.HUNGARIAN ->
                            "Ha a BioTime meglep, nézd meg a Miért ez a BioTime? kártyát, és csak a mai egy lépésre figyelj."
                        com.garverex.app.domain.model.LocalisationLanguage.ENGLISH ->
                            "If BioTime surprises you, open Why this BioTime? and follow only today's one step."
                    },
                )
            }
        },
        confirmButton = {
            Button(onClick = onStartCalibration) {
                // The confirm and dismiss labels come from shared helpers rather than inline
                // strings, keeping them consistent with other places that use the same actions.
                StartCalibrationLabel(language)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                DismissLabel(language)
            }
        },
    )
}
