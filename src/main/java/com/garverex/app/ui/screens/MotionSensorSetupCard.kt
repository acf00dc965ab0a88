/*
 * Shows the motion sensor source as a settings card, with its availability and an optional
 * activity-recognition permission request. The card adds a title and an available or unavailable
 * line, then passes plain values to MotionSensorDetails. Because MotionSensorDetails takes plain
 * values rather than SettingsUiState, a caller without that state can supply its own progress flag
 * and message. Button presses go straight to onRequestMotionPermission, and nothing here holds
 * state.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.garverex.app.data.localisation.StringKey
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.domain.model.MotionSensorState
import com.garverex.app.presentation.state.SettingsUiState
import com.garverex.app.ui.localisation.LocalStrings

/**
 * Motion sensor state, and the activity-recognition permission button when it is recommended.
 */
@Composable
internal fun MotionSensorSetupCard(
    uiState: SettingsUiState,
    onRequestMotionPermission: () -> Unit
) {
    val strings = LocalStrings.current
    val language = uiState.language
    val motion = uiState.motionSensorState
    Card(modifier = Modifier.fillMaxWidth().testTag("motion_sensor_setup_card")) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(strings.get(StringKey.LABEL_MOTION_SENSOR, language), style = MaterialTheme.typography.titleMedium)
            // The availability line depends only on motion.available and does not reflect whether
            // the source is switched on.
            Text(
                strings.get(if (motion.available) StringKey.STATUS_AVAILABLE else StringKey.STATUS_UNAVAILABLE, language),
                style = MaterialTheme.typography.labelLarge
            )
            // The progress flag and message come from the settings state, so whatever runs the
            // permission request must update them for the button to disable and re-enable.
            MotionSensorDetails(
                motion = motion,
                language = language,
                actionInProgress = uiState.motionPermissionActionInProgress,
                statusMessage = uiState.motionSensorStatusMessage,
                onRequestMotionPermission = onRequestMotionPermission
            )
        }
    }
}

/**
 * The motion sensor's detail and hardware, the permission button when it is recommended, and the
 * status; shown by this card and by Sources.
 */
@Composable
internal fun MotionSensorDetails(
    motion: MotionSensorState,
    language: LocalisationLanguage,
    actionInProgress: Boolean,
    statusMessage: String?,
    onRequestMotionPermission: () -> Unit
) {
    // The detail text is always drawn, even when it is blank.
    Text(motion.detail, style = MaterialTheme.typography.bodyMedium)
    // The hardware line is left out entirely when no sensor flag is set.
    motionSensorKindText(motion)?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    if (motion.activityPermissionRecommended) {
        // While actionInProgress is true the button is disabled, so a second request cannot start
        // until the flag clears.
        Button(
            onClick = onRequestMotionPermission,
            enabled = !actionInProgress,
            modifier = Modifier.fillMaxWidth().testTag("motion_permission")
        ) { MotionSensorSetupCardPermissionLabel(motionPermissionLabel(language))(this) }
    }
    statusMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
}

/**
 * Which hardware sensor feeds the motion source, if any.
 */
internal fun motionSensorKindText(motion: MotionSensorState): String? = when {
    // The step sensor is checked first, so it wins when both flags are set. These two texts are
    // fixed and do not depend on language.
    motion.usingStepSensor -> "Step sensor"
    motion.usingAccelerometer -> "Accelerometer"
    else -> null
}

/**
 * Caption of the activity-recognition permission button.
 */
internal fun motionPermissionLabel(language: LocalisationLanguage): String = when (language) {
    // The when covers every language, so a new LocalisationLanguage entry will not compile until
    // it gets a caption here.
    LocalisationLanguage.CZECH -> "Povolit rozpoznávání aktivity"
    LocalisationLanguage.HUNGARIAN -> "Tevékenységfelismerés engedélyezése"
    LocalisationLanguage.SPANISH -> "Permitir reconocimiento de actividad"
    LocalisationLanguage.ENGLISH -> "Allow activity recognition"
}
