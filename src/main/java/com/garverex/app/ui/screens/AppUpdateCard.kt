/*
 * Renders the app update section of settings from one SettingsUiState snapshot and turns each
 * button press into a call to a callback the caller supplies; the card holds no state of its own.
 * AppUpdateCard takes its texts from appUpdateCopy for the state's language. It then shows or
 * enables each control from the flags in appUpdateState: checking, downloading, update available
 * and downloaded APK ready. All work happens in the callbacks, so the card changes only when the
 * caller passes a new state.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.presentation.state.SettingsUiState
import com.garverex.app.util.DateUtils

/**
 * Direct app updates: the auto-check switch, versions and notes, and the check, download/install,
 * allow-installs, downloads and release-page actions.
 */
@Composable
internal fun AppUpdateCard(
    uiState: SettingsUiState,
    onAutoCheckChange: (Boolean) -> Unit,
    onCheckForUpdate: () -> Unit,
    onOpenDownloadedUpdate: () -> Unit,
    onAllowInstallation: () -> Unit,
    onOpenDownloads: () -> Unit,
    onOpenReleasePage: () -> Unit
) {
    val update = uiState.appUpdateState
    // The copy is rebuilt from uiState.language on each composition, so switching language
    // relabels the card at once.
    val copy = appUpdateCopy(uiState.language)
    Card(modifier = Modifier.fillMaxWidth().testTag("app_update_card")) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(copy.title, style = MaterialTheme.typography.titleMedium)
            Text(copy.description, style = MaterialTheme.typography.bodyMedium)
            ToggleRow(copy.autoCheckLabel, update.autoCheckEnabled, onAutoCheckChange)
            Text("${copy.currentVersionLabel}: ${update.currentVersionName}")
            Text("${copy.sourceLabel}: ${update.sourcePageUrl}")
            Text("${copy.lastCheckedLabel}: ${DateUtils.formatEpoch(update.lastCheckedEpochMillis)}")
            // The latest version and release notes lines are each left out while their value is
            // null.
            update.latestVersionName?.let { Text("${copy.latestVersionLabel}: $it") }
            update.releaseNotes?.let { Text("${copy.notesLabel}: $it", style = MaterialTheme.typography.bodySmall) }
            // The bar needs both a non-null percent and isDownloading, so a percent left over
            // after the download ends is not drawn. The percent is scaled to the fraction the
            // indicator takes, so 45 draws as 0.45.
            update.downloadProgressPercent?.takeIf { update.isDownloading }?.let { percent ->
                LinearProgressIndicator(progress = { percent / 100f }, modifier = Modifier.fillMaxWidth())
            }
            // Disabled while isChecking is true, so no second check can be started from this
            // button until the state reports the first one finished.
            Button(
                onClick = onCheckForUpdate,
                enabled = !update.isChecking,
                modifier = Modifier.fillMaxWidth().testTag("app_update_check")
            ) { ActionLabelText(copy.checkNowAction) }
            // The install button appears once an update is known or an APK is already downloaded,
            // and it is disabled while a download runs.
            if (update.updateAvailable || update.downloadedApkReady) {
                Button(
                    onClick = onOpenDownloadedUpdate,
                    enabled = !update.isDownloading,
                    modifier = Modifier.fillMaxWidth().testTag("app_update_install")
                ) {
                    // A ready APK takes precedence: with both flags true the label is the
                    // install-downloaded text. The same onOpenDownloadedUpdate callback runs in
                    // both cases, so the caller decides whether to download or install.
                    ActionLabelText(
                        if (update.downloadedApkReady) copy.installDownloadedAction else copy.downloadAndInstallAction
                    )
                }
            }
            // The allow-installs and open-downloads buttons appear only while downloadedApkReady
            // is true, below the install button.
            if (update.downloadedApkReady) {
                OutlinedButton(onClick = onAllowInstallation, modifier = Modifier.fillMaxWidth()) {
                    ActionLabelText(copy.allowInstallsAction)
                }
                OutlinedButton(onClick = onOpenDownloads, modifier = Modifier.fillMaxWidth()) {
                    ActionLabelText(copy.openDownloadsAction)
                }
            }
            // The release page button is always shown, whatever the check or download state.
            OutlinedButton(onClick = onOpenReleasePage, modifier = Modifier.fillMaxWidth()) {
                ActionLabelText(copy.openPageAction)
            }
            // The status message from the last action, when there is one, is the card's last line.
            update.statusMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/**
 * Returns a full set of texts for each language. The when has no else branch, so adding a
 * LocalisationLanguage entry stops this from compiling until a branch is added here. These texts
 * are literals, not looked up through LocalStrings as the other cards do.
 */
internal fun appUpdateCopy(language: LocalisationLanguage): AppUpdateCopy = when (language) {
    LocalisationLanguage.CZECH -> AppUpdateCopy(
        title = "Aktualizace aplikace",
        description = "GarveRex může zkontrolovat novou verzi, stáhnout ji a otevřít instalátor Androidu.",
        autoCheckLabel = "Automaticky kontrolovat aktualizace",
        currentVersionLabel = "Nainstalovaná verze",
        sourceLabel = "Zdroj",
        lastCheckedLabel = "Naposledy zkontrolováno",
        latestVersionLabel = "Nejnovější verze",
        notesLabel = "Poznámky",
        checkNowAction = "Zkontrolovat nyní",
        downloadAndInstallAction = "Stáhnout a nainstalovat",
        installDownloadedAction = "Nainstalovat staženou aktualizaci",
        allowInstallsAction = "Povolit instalace",
        openDownloadsAction = "Otevřít stažené soubory",
        openPageAction = "Otevřít stránku aktualizace",
    )
    LocalisationLanguage.HUNGARIAN -> AppUpdateCopy(
        title = "Alkalmazásfrissítés",
        description = "A GarveRex ellenőrizheti az új verziót, letöltheti és megnyithatja az Android telepítőt.",
        autoCheckLabel = "Frissítések automatikus ellenőrzése",
        currentVersionLabel = "Telepített verzió",
        sourceLabel = "Forrás",
        lastCheckedLabel = "Utoljára ellenőrizve",
        latestVersionLabel = "Legújabb verzió",
        notesLabel = "Megjegyzések",
        checkNowAction = "Ellenőrzés most",
        downloadAndInstallAction = "Letöltés és telepítés",
        installDownloadedAction = "Letöltött frissítés telepítése",
        allowInstallsAction = "Telepítések engedélyezése",
        openDownloadsAction = "Letöltések megnyitása",
        openPageAction = "Frissítési oldal megnyitása",
    )
    LocalisationLanguage.SPANISH -> AppUpdateCopy(
        title = "Actualización de la app",
        description = "GarveRex puede buscar una versión nueva, descargarla y abrir el instalador de Android.",
        autoCheckLabel = "Buscar actualizaciones automáticamente",
        currentVersionLabel = "Versión instalada",
        sourceLabel = "Origen",
        lastCheckedLabel = "Última comprobación",
        latestVersionLabel = "Última versión",
        notesLabel = "Notas",
        checkNowAction = "Buscar ahora",
        downloadAndInstallAction = "Descargar e instalar",
        installDownloadedAction = "Instalar actualización descargada",
        allowInstallsAction = "Permitir instalaciones",
        openDownloadsAction = "Abrir descargas",
        openPageAction = "Abrir página de actualización",
    )
    LocalisationLanguage.ENGLISH -> AppUpdateCopy(
        title = "App update",
        description = "GarveRex can check for a new version, download it and open the Android installer.",
        autoCheckLabel = "Check for updates automatically",
        currentVersionLabel = "Installed version",
        sourceLabel = "Source",
        lastCheckedLabel = "Last checked",
        latestVersionLabel = "Latest version",
        notesLabel = "Notes",
        checkNowAction = "Check now",
        downloadAndInstallAction = "Download and install",
        installDownloadedAction = "Install downloaded update",
        allowInstallsAction = "Allow installs",
        openDownloadsAction = "Open downloads",
        openPageAction = "Open update page",
    )
}
