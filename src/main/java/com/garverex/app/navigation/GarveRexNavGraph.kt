/*
 * Builds the app's root screen: a Scaffold with a top bar and a bottom navigation bar around a
 * NavHost, whose destinations are filled in by garveRexNavGraph from the view models' collected
 * state and from callbacks created here. Those callbacks turn UI actions into activity-result
 * launches, intents, scheduler calls and view-model notifications, and report failures back to the
 * view models as status text rather than throwing. A group of LaunchedEffects keyed on settings
 * and dashboard fields keeps system-side work in step with state: bedtime and focus/rest
 * reminders, the lock-screen notification, the home widget, BioTime-following alarm moves, Health
 * Connect and CRS platform polling, and polling of the update download. Almost every effect, and
 * the onboarding dialog, waits until both settings and dashboard state have finished loading. The
 * top-level helpers below build localised text, navigate between top-level tabs and map
 * SettingsUiState to AppSettings for the schedulers.
 */
package com.garverex.app.navigation

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.garverex.app.BioTimeWidgetProvider
import com.garverex.app.domain.model.AlarmBioTimeUpdatePolicy
import com.garverex.app.domain.model.AlarmMode
import com.garverex.app.domain.model.AlarmScheduleEstimate
import com.garverex.app.domain.model.AppSettings
import com.garverex.app.domain.model.Chronotype
import com.garverex.app.domain.model.DailyInputs
import com.garverex.app.domain.model.HealthConnectAction
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.domain.model.RhythmGuidanceType
import com.garverex.app.domain.usecase.CalculateAlarmScheduleUseCase
import com.garverex.app.presentation.event.SettingsEvent
import com.garverex.app.presentation.state.ExportUiState
import com.garverex.app.presentation.state.GarveRexUiState
import com.garverex.app.presentation.state.SettingsUiState
import com.garverex.app.presentation.state.SourceUiState
import com.garverex.app.presentation.state.TrendUiState
import com.garverex.app.presentation.viewmodel.GarveRexViewModel
import com.garverex.app.presentation.viewmodel.ExportViewModel
import com.garverex.app.presentation.viewmodel.SettingsViewModel
import com.garverex.app.presentation.viewmodel.SourcesViewModel
import com.garverex.app.presentation.viewmodel.TrendsViewModel
import com.garverex.app.ui.localisation.LocalStrings
import com.garverex.app.util.AlarmScheduler
import com.garverex.app.util.AppUpdateInstaller
import com.garverex.app.util.BedtimeReminderCopy
import com.garverex.app.util.BedtimeReminderScheduler
import com.garverex.app.util.BioTimeHomeWidgetUpdater
import com.garverex.app.util.HealthConnectIntents
import com.garverex.app.util.LockScreenBioTimeNotifier
import com.garverex.app.util.RhythmGuidanceReminderCopy
import com.garverex.app.util.RhythmGuidanceReminderScheduler
import com.garverex.app.util.TimeUtils
import com.garverex.app.util.TimeUtils.formatTime
import com.garverex.app.util.TimeUtils.minutesToLocalTime
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GarveRexNavGraph(
    garveRexViewModel: GarveRexViewModel,
    trendsViewModel: TrendsViewModel,
    sourcesViewModel: SourcesViewModel,
    exportViewModel: ExportViewModel,
    settingsViewModel: SettingsViewModel,
    calculateAlarmScheduleUseCase: CalculateAlarmScheduleUseCase
) {
    // Remembered across recompositions, so the NavHost, the bottom bar, the back button and
    // onboarding all drive the same back stack.
    val navController = rememberNavController()
    val context = LocalContext.current
    val strings = LocalStrings.current
    // Each helper is remembered with context as the key, so a new Context produces new instances
    // and recompositions reuse the existing ones.
    val alarmScheduler = remember(context) { AlarmScheduler(context) }
    val bedtimeReminderScheduler = remember(context) { BedtimeReminderScheduler(context) }
    val rhythmGuidanceReminderScheduler = remember(context) { RhythmGuidanceReminderScheduler(context) }
    val lockScreenBioTimeNotifier = remember(context) { LockScreenBioTimeNotifier(context) }
    val appUpdateInstaller = remember(context) { AppUpdateInstaller(context) }
    // Trimmed once and remembered; openDonationPage below is built only when this string is not
    // blank.
    val donationUrl = remember {
        "https://www.paypal.com/donate/?business=donations%40bioclock-app.example&item_name=Support%20GarveRex%20development%20and%20circadian%20research&currency_code=GBP".trim()
    }
    // The State holders go to the destinations, which read them when they compose.
    val dashboardStateHolder = garveRexViewModel.uiState.collectAsStateWithLifecycle()
    // Collection follows the lifecycle, so upstream flows are collected only while the owner is at
    // least STARTED.
    val trendsStateHolder = trendsViewModel.uiState.collectAsStateWithLifecycle()
    val sourcesStateHolder = sourcesViewModel.uiState.collectAsStateWithLifecycle()
    val exportStateHolder = exportViewModel.uiState.collectAsStateWithLifecycle()
    val settingsStateHolder = settingsViewModel.settingsUiState.collectAsStateWithLifecycle()
    val manualInputsHolder = garveRexViewModel.manualInputs.collectAsStateWithLifecycle()
    // The delegated reads make this composable recompose whenever dashboard, export or settings
    // state changes. The effects and callbacks below depend on that, because they read the current
    // values.
    val dashboardState by dashboardStateHolder
    val exportState by exportStateHolder
    val settingsUiState by settingsStateHolder
    val uiScope = rememberCoroutineScope()
    // Narrow screens under 360 dp pass a flag to BottomNavigationItems; the layout change itself
    // happens there.
    val compactNavigation = LocalConfiguration.current.screenWidthDp < 360
    // Most effects below return straight away until this is true. Effects that list startupReady
    // among their keys restart when it turns true. The others wait until one of their own keys
    // changes.
    val startupReady = settingsUiState.isLoading.not() && dashboardState.isLoading.not()
    // A private preferences file that holds only the first-run flag. It is remembered per context
    // so that getSharedPreferences is not called on every recomposition.
    val onboardingPreferences = remember(context) {
        context.getSharedPreferences("garverex_onboarding", Context.MODE_PRIVATE)
    }
    // The flag defaults to false when the key is absent, so a fresh install starts with the dialog
    // pending. Once it is hidden, it stays hidden for this composition without reading preferences
    // again.
    var showFirstRunOnboarding by remember(onboardingPreferences) {
        mutableStateOf(!onboardingPreferences.getBoolean(FIRST_RUN_ONBOARDING_COMPLETE, false))
    }

    // The Health Connect permission contract is built for the Health Connect provider package. The
    // set of permissions it returns goes unchanged to the settings view model, which decides what
    // was granted.
    val healthConnectPermissionLauncher = rememberLauncherForActivityResult(
        contract = PermissionController.createRequestPermissionResultContract(
            "com.google.android.apps.healthdata"
        )
    ) { grantedPermissions ->
        settingsViewModel.onHealthConnectPermissionsResult(grantedPermissions)
    }

    // Receives the system ringtone picker's result. A cancelled picker, where resultCode is not
    // RESULT_OK, leaves the stored sound untouched.
    val alarmToneLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // The extra can be null. When it is, label falls back below and saveAlarmSound
            // receives a null URI.
            val pickedUri = result.data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            // The title lookup is wrapped in runCatching because getRingtone or getTitle can throw
            // for a URI the device cannot resolve. A null or a throw both fall through to the
            // localised default label.
            val label = pickedUri?.let {
                runCatching {
                    RingtoneManager.getRingtone(context, it)?.getTitle(context)
                }.getOrNull()
            } ?: defaultAlarmSoundLabel(settingsUiState.language)
            // Saving runs on the composition's coroutine scope, so it is cancelled if this screen
            // leaves composition before it finishes.
            uiScope.launch {
                settingsViewModel.saveAlarmSound(
                    toneUri = pickedUri?.toString(),
                    toneTitle = label
                )
            }
        }
    }

    // Used only on API 29 and later, where activity recognition is a runtime permission; see
    // requestMotionPermission.
    val motionPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        settingsViewModel.onMotionPermissionResult(granted)
    }

    // One POST_NOTIFICATIONS grant covers both features, so a single result updates the
    // bedtime-reminder state and the lock-screen BioTime state.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        settingsViewModel.onBedtimeReminderPermissionResult(granted)
        // The same granted flag is reported a second time, so both settings branches record the
        // result.
        settingsViewModel.onLockScreenBioTimePermissionResult(granted)
    }

    // Persists completion before hiding the dialog. apply() writes asynchronously, and the
    // in-memory flag hides the dialog at once. Both dialog buttons end here, so dismissing also
    // marks onboarding as done.
    fun finishFirstRunOnboarding(navigateToInputs: Boolean) {
        onboardingPreferences
            .edit()
            .putBoolean(FIRST_RUN_ONBOARDING_COMPLETE, true)
            .apply()
        showFirstRunOnboarding = false
        if (navigateToInputs) {
            // Start calibration jumps to the Inputs tab through the same helper the bottom bar
            // uses, keeping one copy of each top-level destination on the stack.
            navigateToTopLevel(navController, Destinations.Inputs.route)
        }
    }

    // Reports started, then dispatched only after startActivity returns without throwing. On
    // failure it reports the error and tries the web fallback intent, and ignores any error from
    // that attempt.
    fun openHealthConnectAccess() {
        settingsViewModel.onHealthConnectActionStarted(HealthConnectAction.OPEN_APP_ACCESS)
        val opened = runCatching {
            context.startActivity(HealthConnectIntents.settingsIntent(context))
            settingsViewModel.onHealthConnectActionDispatched(HealthConnectAction.OPEN_APP_ACCESS)
        }
        if (opened.isFailure) {
            settingsViewModel.onHealthConnectActionFailed("GarveRex could not open Health Connect access on this device.")
            runCatching {
                context.startActivity(HealthConnectIntents.webFallbackIntent())
            }
        }
    }

    // Runs whichever step the settings state recommends. It reads settingsUiState when it is
    // invoked, not when it was created, so it always follows the latest setup state.
    val healthConnectActionHandler: () -> Unit = {
        when (settingsUiState.healthConnectSetupState.recommendedAction) {
            // First tries the install-or-update intent. If that throws, recoverCatching tries the
            // web fallback and reports dispatched. Only when both throw is the failure reported
            // and one more fallback attempted.
            HealthConnectAction.OPEN_PROVIDER_SETUP -> {
                settingsViewModel.onHealthConnectActionStarted(HealthConnectAction.OPEN_PROVIDER_SETUP)
                val opened = runCatching {
                    context.startActivity(HealthConnectIntents.installOrUpdateProviderIntent(context))
                    settingsViewModel.onHealthConnectActionDispatched(HealthConnectAction.OPEN_PROVIDER_SETUP)
                }.recoverCatching {
                    context.startActivity(HealthConnectIntents.webFallbackIntent())
                    settingsViewModel.onHealthConnectActionDispatched(HealthConnectAction.OPEN_PROVIDER_SETUP)
                }
                if (opened.isFailure) {
                    settingsViewModel.onHealthConnectActionFailed("GarveRex could not open Health Connect.")
                    runCatching {
                        context.startActivity(HealthConnectIntents.webFallbackIntent())
                    }
                }
            }
            // Launches the permission contract with the permissions the setup state lists. If
            // launching throws, it falls back to opening the Health Connect settings screen and
            // records that as OPEN_APP_ACCESS. If that also throws, it reports the failure and
            // tries the web page.
            HealthConnectAction.REQUEST_PERMISSIONS -> {
                settingsViewModel.onHealthConnectActionStarted(HealthConnectAction.REQUEST_PERMISSIONS)
                runCatching {
                    healthConnectPermissionLauncher.launch(settingsUiState.healthConnectSetupState.requiredPermissions)
                    settingsViewModel.onHealthConnectActionDispatched(HealthConnectAction.REQUEST_PERMISSIONS)
                }.recoverCatching {
                    runCatching {
                        context.startActivity(HealthConnectIntents.settingsIntent(context))
                        settingsViewModel.onHealthConnectActionDispatched(HealthConnectAction.OPEN_APP_ACCESS)
                    }.getOrElse {
                        settingsViewModel.onHealthConnectActionFailed("GarveRex could not open Health Connect permissions on this device.")
                        runCatching {
                            context.startActivity(HealthConnectIntents.webFallbackIntent())
                        }
                    }
                }
            }
            // REFRESH starts a re-query in the view model without leaving the app. Any other
            // recommended action does nothing.
            HealthConnectAction.REFRESH -> settingsViewModel.refreshHealthConnect()
            HealthConnectAction.OPEN_APP_ACCESS -> openHealthConnectAccess()
            else -> Unit
        }
    }

    // The picker preselects the stored sound, or else the system default alarm tone, or else the
    // default notification tone when the device has no alarm default. The saved string goes
    // through Uri.parse unchanged.
    val openAlarmToneSystemPicker = {
        val currentUri = settingsUiState.alarmSoundUri
            ?.let(Uri::parse)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
            // The list shows only alarm tones and includes the Default entry. The Silent entry is
            // hidden, so the user cannot pick no sound.
            putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM)
            putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "GarveRex alarm sound")
            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
            putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentUri)
            putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
        }
        alarmToneLauncher.launch(intent)
    }

    // Only stores the new target time and does not reschedule. Scheduling happens through
    // scheduleAlarm or the BioTime-following effect.
    val saveAlarmTarget: (String) -> Unit = { target ->
        uiScope.launch {
            settingsViewModel.saveAlarmTargetTime(target)
        }
    }

    // A typed wrapper, so the destination receives the picker as a () -> Unit.
    val openAlarmToneSelection: () -> Unit = {
        openAlarmToneSystemPicker()
    }

    // Null URI and null title clear the custom sound. toAppSettings later substitutes the
    // localised default label whenever the stored label is blank.
    val useDefaultAlarmTone: () -> Unit = {
        uiScope.launch {
            settingsViewModel.saveAlarmSound(null, null)
        }
    }

    // ACTIVITY_RECOGNITION became a runtime permission in Android 10 (Q). Below that it is
    // reported as granted without showing any dialog.
    val requestMotionPermission: () -> Unit = {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            settingsViewModel.onMotionPermissionResult(true)
        } else {
            settingsViewModel.onMotionPermissionStarted()
            motionPermissionLauncher.launch(Manifest.permission.ACTIVITY_RECOGNITION)
        }
    }

    // Only a successful preparation opens the browser. The redirect URI is recorded once the
    // browser has opened, and an error from startActivity becomes a status message.
    val connectCrsPlatform: (String, String, String, String) -> Unit = { baseUrl, clientId, clientSecret, redirectUri ->
        uiScope.launch {
            // The prepared authorize URL opens in the browser, which comes back to MainActivity
            // with the redirect.
            settingsViewModel.prepareCrsPlatformConnection(baseUrl, clientId, clientSecret, redirectUri)
                .onSuccess { authorizeUrl ->
                    runCatching {
                        // FLAG_ACTIVITY_NEW_TASK lets the view intent start even when context is
                        // not an Activity.
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(authorizeUrl))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }.onSuccess {
                        settingsViewModel.onCrsPlatformBrowserOpened(redirectUri)
                    }.onFailure {
                        settingsViewModel.onCrsPlatformActionFailed("GarveRex could not open the browser for CRS platform approval.")
                    }
                }
        }
    }

    // Saves the four CRS fields as typed, without starting the authorisation flow.
    val saveCrsPlatformDraft: (String, String, String, String) -> Unit = { baseUrl, clientId, clientSecret, redirectUri ->
        uiScope.launch {
            settingsViewModel.saveCrsPlatformDraft(baseUrl, clientId, clientSecret, redirectUri)
        }
    }

    // Manual sync goes through the event API. The hourly effect further down calls the silent
    // variant instead.
    val syncCrsPlatformNow: () -> Unit = {
        settingsViewModel.onEvent(SettingsEvent.SyncCrsPlatformNow)
    }

    val disconnectCrsPlatform: () -> Unit = {
        settingsViewModel.onEvent(SettingsEvent.DisconnectCrsPlatform)
    }

    // Only starts the check. What it finds arrives later through settingsUiState.appUpdateState.
    val checkForUpdateNow: () -> Unit = {
        settingsViewModel.checkForAppUpdate()
    }

    // When the URL is blank, the destination receives null instead of a callback.
    val openDonationPage: (() -> Unit)? = donationUrl.takeIf { it.isNotBlank() }?.let {
        {
            runCatching {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(it))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            // The trailing Unit makes the lambda return Unit instead of the Result from
            // runCatching, which matches () -> Unit. A failed browser launch is dropped without a
            // message.
            Unit
        }
    }

    // Does one of two things. If an APK is already downloaded and its id is known, it installs it,
    // first sending the user to unknown-app settings when installs are not allowed. Otherwise it
    // starts a new download from downloadUrl.
    val openDownloadedUpdate: () -> Unit = {
        val appUpdateState = settingsUiState.appUpdateState
        val activeDownloadId = appUpdateState.activeDownloadId
        if (appUpdateState.downloadedApkReady && activeDownloadId != null) {
            // Without the install-unknown-apps permission the installer cannot open, so the user
            // is sent to grant it and asked to tap again.
            if (!appUpdateInstaller.canRequestPackageInstalls()) {
                appUpdateInstaller.openUnknownAppsSettings()
                settingsViewModel.showAppUpdateStatus("Allow installs from GarveRex, then tap Install downloaded update again.")
            } else {
                appUpdateInstaller.openInstaller(activeDownloadId)
                    .onSuccess {
                        settingsViewModel.onAppUpdateInstallerOpened()
                    }
                    .onFailure {
                        settingsViewModel.onAppUpdateDownloadFailed("GarveRex downloaded the update but could not open Android installer.")
                    }
            }
        } else {
            // A null or blank link ends with a status message and no download is attempted.
            val apkUrl = appUpdateState.downloadUrl
            if (!apkUrl.isNullOrBlank()) {
                runCatching {
                    settingsViewModel.onOpenAppUpdateDownload()
                    // getOrThrow turns a failed Result into an exception, so the runCatching
                    // around it reports the failure. The version name falls back to the installed
                    // version when no newer one is known.
                    val downloadId = appUpdateInstaller.startDownload(
                        downloadUrl = apkUrl,
                        versionName = appUpdateState.latestVersionName ?: appUpdateState.currentVersionName
                    ).getOrThrow()
                    // Recording the id changes activeDownloadId and isDownloading in state, and
                    // that starts the polling effect keyed on them.
                    settingsViewModel.onAppUpdateDownloadStarted(downloadId)
                }.onFailure {
                    settingsViewModel.onAppUpdateDownloadFailed("GarveRex could not start the in-app update download.")
                }
            } else {
                settingsViewModel.showAppUpdateStatus("No GarveRex APK link is available yet.")
            }
        }
    }

    // A malformed or unhandled sourcePageUrl makes startActivity throw, and that is reported as a
    // status message.
    val openAppUpdatePage: () -> Unit = {
        runCatching {
            settingsViewModel.onOpenAppUpdatePage()
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(settingsUiState.appUpdateState.sourcePageUrl)))
        }.onFailure {
            settingsViewModel.showAppUpdateStatus("GarveRex could not open the update page.")
        }
    }

    // Opens the system screen directly and tells the user to come back and retry the install.
    val openAppInstallSettings: () -> Unit = {
        appUpdateInstaller.openUnknownAppsSettings()
        settingsViewModel.showAppUpdateStatus("Allow installs from GarveRex, then return and tap Install downloaded update.")
    }

    // The status text is set only after openDownloads returns. Any throw replaces it with the
    // failure message.
    val openDownloadedApkFolder: () -> Unit = {
        runCatching {
            appUpdateInstaller.openDownloads()
            settingsViewModel.showAppUpdateStatus("GarveRex tried to reopen the downloaded APK. If no file is ready yet, it opened the GarveRex update page instead.")
        }.onFailure {
            settingsViewModel.showAppUpdateStatus("GarveRex could not reopen the downloaded update right now.")
        }
    }

    // Pinning works only on launchers that report support. Where it is unsupported, the call is
    // skipped and no message is shown.
    val addBioTimeHomeWidget: () -> Unit = {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val providerComponent = ComponentName(context, BioTimeWidgetProvider::class.java)
        if (appWidgetManager.isRequestPinAppWidgetSupported) {
            // No configuration extras and no success callback are passed, so the result of pinning
            // is not observed here.
            appWidgetManager.requestPinAppWidget(providerComponent, null, null)
        }
    }

    // Keyed on the download id and the downloading flag, so a new download or a stopped one
    // cancels the previous polling loop and starts a new run.
    LaunchedEffect(
        settingsUiState.appUpdateState.activeDownloadId,
        settingsUiState.appUpdateState.isDownloading
    ) {
        // Not keyed on startupReady. A download that starts before state is loaded is polled only
        // after one of the two keys changes.
        if (!startupReady) {
            return@LaunchedEffect
        }
        val downloadId = settingsUiState.appUpdateState.activeDownloadId
        if (!settingsUiState.appUpdateState.isDownloading || downloadId == null) {
            return@LaunchedEffect
        }

        // Polls about once a second until the download succeeds, fails or disappears, or until the
        // effect is cancelled. Statuses not matched below just wait for the next poll.
        while (true) {
            // A query that throws ends polling for good, with a failure message, instead of
            // retrying.
            val status = runCatching {
                appUpdateInstaller.queryDownload(downloadId)
            }.getOrElse {
                settingsViewModel.onAppUpdateDownloadFailed("GarveRex could not check the in-app update download right now.")
                return@LaunchedEffect
            }

            when (status) {
                is AppUpdateInstaller.DownloadStatus.InProgress -> {
                    settingsViewModel.onAppUpdateDownloadProgress(status.progressPercent, status.detail)
                }
                is AppUpdateInstaller.DownloadStatus.Successful -> {
                    // Marks the APK ready before trying to install, so openDownloadedUpdate can
                    // retry the install later through its first branch.
                    settingsViewModel.onAppUpdateDownloadReady(downloadId)
                    if (!appUpdateInstaller.canRequestPackageInstalls()) {
                        appUpdateInstaller.openUnknownAppsSettings()
                        settingsViewModel.showAppUpdateStatus("Allow installs from GarveRex, then tap Install downloaded update.")
                    } else {
                        appUpdateInstaller.openInstaller(downloadId)
                            .onSuccess {
                                settingsViewModel.onAppUpdateInstallerOpened()
                            }
                            .onFailure {
                                settingsViewModel.onAppUpdateDownloadFailed("GarveRex downloaded the update but could not open Android installer.")
                            }
                    }
                    return@LaunchedEffect
                }
                is AppUpdateInstaller.DownloadStatus.Failed -> {
                    settingsViewModel.onAppUpdateDownloadFailed(status.message)
                    return@LaunchedEffect
                }
                AppUpdateInstaller.DownloadStatus.Missing -> {
                    settingsViewModel.onAppUpdateDownloadFailed("GarveRex could not find the downloaded update file.")
                    return@LaunchedEffect
                }
                else -> Unit
            }

            // One second between polls. delay is also where the loop notices cancellation when the
            // keys change.
            delay(1_000)
        }
    }

    // Computed on every composition. LocalTime.parse accepts ISO forms such as 07:30 or 07:30:15.
    // Any other text gives null, and then no alarm preview is produced.
    val alarmTarget = settingsUiState.alarmTargetTime
    val alarmTargetTime = runCatching { LocalTime.parse(alarmTarget) }.getOrNull()
    // Null until the dashboard has a suggested bedtime. The bedtime effect and the preview text
    // both treat null as not enough history.
    val bedtimeTarget = dashboardState.suggestedBedtimeMinutes?.let { minutesToLocalTime(it) }
    // These are read on every composition, and both values are effect keys, so granting
    // notifications outside the app re-runs the reminder effects on the next recomposition.
    val canPostNotifications = bedtimeReminderScheduler.canPostNotifications()
    val canPostLockScreenBioTimeNotificationsNow = lockScreenBioTimeNotifier.canPostNotifications()
    // The focus and rest targets are recomputed from chronotype and offset on every composition.
    // The preview texts and the rhythm-guidance effect share them.
    val focusReminderTarget = guidanceTargetTimeFor(
        chronotype = dashboardState.chronotype,
        bioTimeOffsetMinutes = dashboardState.bioTimeOffsetMinutes,
        type = RhythmGuidanceType.FOCUS
    )
    val restReminderTarget = guidanceTargetTimeFor(
        chronotype = dashboardState.chronotype,
        bioTimeOffsetMinutes = dashboardState.bioTimeOffsetMinutes,
        type = RhythmGuidanceType.REST
    )
    // Preview only: nothing is scheduled here. A use-case exception gives null instead of crashing
    // composition.
    val alarmEstimate = alarmTargetTime?.let { target ->
        runCatching {
            calculateAlarmScheduleUseCase(
                LocalDateTime.now(),
                settingsUiState.alarmMode,
                target,
                settingsUiState.alarmBestWindowMinutes,
                dashboardState.bioTimeOffsetMinutes,
                repeatDays = settingsUiState.alarmRepeatDays
            )
        }.getOrNull()
    }

    // True only on Android 13 (Tiramisu) and later, once startup is ready, while
    // POST_NOTIFICATIONS is not granted and at least one notifying feature is switched on.
    val needsNotificationPermission = startupReady &&
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
        (
            settingsUiState.bedtimeReminderEnabled ||
                settingsUiState.rhythmGuidanceRemindersEnabled ||
                settingsUiState.lockScreenBioTimeEnabled
            )

    // Keyed on the boolean, so the request is made when the value turns true. After a denial it
    // stays true, and the dialog is not requested again until the value drops to false and rises
    // once more.
    LaunchedEffect(needsNotificationPermission) {
        if (needsNotificationPermission) {
            runCatching {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    // Keeps the one bedtime reminder in step with the settings and with the suggested bedtime. The
    // checks run in order: disabled, then no permission, then no bedtime, then schedule.
    LaunchedEffect(
        settingsUiState.bedtimeReminderEnabled,
        settingsUiState.bedtimeReminderLeadMinutes,
        settingsUiState.bedtimeReminderRepeatDays,
        settingsUiState.bedtimeReminderTone,
        dashboardState.suggestedBedtimeMinutes,
        canPostNotifications
    ) {
        if (!startupReady) {
            return@LaunchedEffect
        }
        // When the reminder is disabled, the scheduler is cancelled and the cancellation reported
        // only if a reminder was recorded as scheduled. This avoids a state update on every run
        // while it stays off.
        if (!settingsUiState.bedtimeReminderEnabled) {
            if (settingsUiState.bedtimeReminderScheduledEpochMillis != null) {
                runCatching { bedtimeReminderScheduler.cancelReminder() }
                settingsViewModel.onBedtimeReminderCancelled()
            }
            return@LaunchedEffect
        }
        if (!canPostNotifications) {
            settingsViewModel.onBedtimeReminderFailed("Allow notifications so GarveRex can send calm bedtime reminders.")
            return@LaunchedEffect
        }
        val targetTime = bedtimeTarget
        if (targetTime == null) {
            settingsViewModel.onBedtimeReminderFailed("GarveRex needs a little more recent sleep history before it can schedule a calm bedtime reminder.")
            return@LaunchedEffect
        }
        val formattedBedtime = formatTime(targetTime, settingsUiState.use24HourTime)
        // LocalTime arithmetic wraps around midnight. Bedtime 22:45 with a 30-minute lead gives
        // 22:15, and bedtime 00:10 with a 30-minute lead gives 23:40.
        val reminderTime = targetTime.minusMinutes(settingsUiState.bedtimeReminderLeadMinutes.toLong())
        val formattedReminderTime = formatTime(
            reminderTime,
            settingsUiState.use24HourTime
        )
        val reminderCopy = BedtimeReminderCopy.build(
            language = settingsUiState.language,
            tone = settingsUiState.bedtimeReminderTone,
            reminderTimeText = formattedReminderTime,
            bedtimeText = formattedBedtime
        )
        runCatching {
            // The scheduler receives the bedtime itself and the full settings, not the computed
            // reminder time. The reminder time computed here only fills the notification text.
            bedtimeReminderScheduler.scheduleNextReminder(
                settings = settingsUiState.toAppSettings(),
                suggestedBedtime = targetTime,
                title = reminderCopy.title,
                body = reminderCopy.body
            )
        }.onSuccess {
            // Stores the scheduler's return value along with the bedtime in ISO form, for example
            // "22:45".
            settingsViewModel.onBedtimeReminderScheduled(it, targetTime.toString())
        }.onFailure {
            settingsViewModel.onBedtimeReminderFailed("GarveRex could not schedule the bedtime reminder on this device.")
        }
    }

    // Keeps the focus and rest reminders in step with guidance settings, chronotype and BioTime
    // offset. The order of checks matches the bedtime effect.
    LaunchedEffect(
        settingsUiState.rhythmGuidanceRemindersEnabled,
        settingsUiState.rhythmGuidanceLeadMinutes,
        dashboardState.bioTimeOffsetMinutes,
        dashboardState.chronotype,
        settingsUiState.language,
        settingsUiState.use24HourTime,
        canPostNotifications
    ) {
        if (!startupReady) {
            return@LaunchedEffect
        }
        // When guidance is off, both reminders are cancelled, but only if either one was recorded
        // as scheduled.
        if (!settingsUiState.rhythmGuidanceRemindersEnabled) {
            if (
                settingsUiState.rhythmGuidanceFocusScheduledEpochMillis != null ||
                settingsUiState.rhythmGuidanceRestScheduledEpochMillis != null
            ) {
                runCatching { rhythmGuidanceReminderScheduler.cancelAll() }
                settingsViewModel.onRhythmGuidanceCancelled()
            }
            return@LaunchedEffect
        }
        if (!canPostNotifications) {
            settingsViewModel.onRhythmGuidanceFailed("Allow notifications so GarveRex can send gentle focus and rest reminders.")
            return@LaunchedEffect
        }

        // With a 10:00 focus target and a 20-minute lead, the text shows a reminder at 09:40. As
        // with bedtime, the time wraps past midnight.
        val focusReminderTime = focusReminderTarget.minusMinutes(settingsUiState.rhythmGuidanceLeadMinutes.toLong())
        val focusCopy = RhythmGuidanceReminderCopy.build(
            language = settingsUiState.language,
            type = RhythmGuidanceType.FOCUS,
            reminderTimeText = formatTime(focusReminderTime, settingsUiState.use24HourTime),
            targetTimeText = formatTime(focusReminderTarget, settingsUiState.use24HourTime)
        )
        val restReminderTime = restReminderTarget.minusMinutes(settingsUiState.rhythmGuidanceLeadMinutes.toLong())
        val restCopy = RhythmGuidanceReminderCopy.build(
            language = settingsUiState.language,
            type = RhythmGuidanceType.REST,
            reminderTimeText = formatTime(restReminderTime, settingsUiState.use24HourTime),
            targetTimeText = formatTime(restReminderTarget, settingsUiState.use24HourTime)
        )

        // Both calls share one runCatching. A throw from the REST call reports the pair as failed
        // and stores no epochs, even though the FOCUS call has already run.
        runCatching {
            val focusEpoch = rhythmGuidanceReminderScheduler.scheduleNextReminder(
                type = RhythmGuidanceType.FOCUS,
                targetTime = focusReminderTarget,
                leadMinutes = settingsUiState.rhythmGuidanceLeadMinutes,
                title = focusCopy.title,
                body = focusCopy.body
            )
            val restEpoch = rhythmGuidanceReminderScheduler.scheduleNextReminder(
                type = RhythmGuidanceType.REST,
                targetTime = restReminderTarget,
                leadMinutes = settingsUiState.rhythmGuidanceLeadMinutes,
                title = restCopy.title,
                body = restCopy.body
            )
            focusEpoch to restEpoch
        }.onSuccess { (focusEpoch, restEpoch) ->
            settingsViewModel.onRhythmGuidanceScheduled(
                focusEpochMillis = focusEpoch,
                focusTargetTime = focusReminderTarget.toString(),
                restEpochMillis = restEpoch,
                restTargetTime = restReminderTarget.toString()
            )
        }.onFailure {
            settingsViewModel.onRhythmGuidanceFailed("GarveRex could not schedule the focus and rest reminders on this device.")
        }
    }

    // While Health Connect is enabled, it refreshes immediately and then every 30 minutes
    // (1,800,000 ms). Turning it off, or leaving composition, cancels the loop.
    LaunchedEffect(settingsUiState.healthConnectEnabled, startupReady) {
        if (!startupReady) {
            return@LaunchedEffect
        }
        if (!settingsUiState.healthConnectEnabled) return@LaunchedEffect
        while (true) {
            settingsViewModel.refreshHealthConnect()
            delay(30 * 60_000L)
        }
    }

    LaunchedEffect(
        settingsUiState.platformSyncEnabled,
        settingsUiState.crsPlatformSyncState.connected,
        settingsUiState.crsPlatformSyncState.pendingAuthState,
        startupReady
    ) {
        if (!startupReady) {
            return@LaunchedEffect
        }
        // Sync runs only when it is enabled, connected, and not in the middle of an auth flow. Any
        // of these changing, or startup becoming ready, restarts the effect.
        if (
            !settingsUiState.platformSyncEnabled ||
            !settingsUiState.crsPlatformSyncState.connected ||
            settingsUiState.crsPlatformSyncState.pendingAuthState != null
        ) {
            return@LaunchedEffect
        }
        // Syncs once straight away, then every hour (3,600,000 ms), until one of the keys changes
        // and the effect restarts.
        settingsViewModel.syncCrsPlatformSilently()
        while (true) {
            delay(60 * 60_000L)
            settingsViewModel.syncCrsPlatformSilently()
        }
    }

    // The keys are the values the widget shows, so the widget refreshes only when one of them
    // changes. Errors from the updater are swallowed.
    LaunchedEffect(
        dashboardState.bioTime,
        dashboardState.crsScore,
        dashboardState.moodLabel,
        dashboardState.suggestedBedtime,
        settingsUiState.use24HourTime,
        settingsUiState.language,
        settingsUiState.bedtimeReminderLeadMinutes
    ) {
        if (!startupReady) {
            return@LaunchedEffect
        }
        runCatching {
            BioTimeHomeWidgetUpdater.updateAll(context)
        }
    }

    // Rebuilds the lock-screen notification whenever its content, privacy settings or permission
    // changes. Switching the feature off cancels both the notification and its scheduled refresh.
    LaunchedEffect(
        settingsUiState.lockScreenBioTimeEnabled,
        settingsUiState.lockScreenBioTimePrivacy,
        settingsUiState.privacyModeEnabled,
        settingsUiState.language,
        settingsUiState.use24HourTime,
        dashboardState.bioTime,
        dashboardState.crsScore,
        dashboardState.moodLabel,
        dashboardState.suggestedBedtime,
        dashboardState.insights,
        canPostLockScreenBioTimeNotificationsNow
    ) {
        if (!startupReady) {
            return@LaunchedEffect
        }
        // Runs on every keyed change while the feature is off, even if nothing was showing before.
        // The cancel calls are expected to tolerate that.
        if (!settingsUiState.lockScreenBioTimeEnabled) {
            lockScreenBioTimeNotifier.cancelNotification()
            lockScreenBioTimeNotifier.cancelRefresh()
            return@LaunchedEffect
        }
        if (!canPostLockScreenBioTimeNotificationsNow) {
            settingsViewModel.showLockScreenBioTimeStatus(
                "Allow notifications so GarveRex can keep BioTime visible on the lock screen."
            )
            return@LaunchedEffect
        }
        // The success status is set only after showOrUpdate returns. Any throw replaces it with
        // the failure message.
        runCatching {
            lockScreenBioTimeNotifier.showOrUpdate(settingsUiState.toAppSettings())
            settingsViewModel.showLockScreenBioTimeStatus("Lock-screen BioTime notification updated.")
        }.onFailure {
            settingsViewModel.showLockScreenBioTimeStatus(
                "GarveRex could not refresh the lock-screen BioTime notification on this device."
            )
        }
    }

    // Moves an existing future alarm when the BioTime offset changes. This applies only in
    // smart-window mode with the FOLLOW_LATEST_BIOTIME policy. Every condition below that is not
    // met ends the run quietly.
    LaunchedEffect(
        settingsUiState.alarmEnabled,
        settingsUiState.alarmMode,
        settingsUiState.alarmBioTimeUpdatePolicy,
        settingsUiState.alarmScheduledEpochMillis,
        settingsUiState.alarmTargetTime,
        settingsUiState.alarmBestWindowMinutes,
        settingsUiState.alarmRepeatDays,
        settingsUiState.alarmLastBioTimeOffsetMinutes,
        dashboardState.bioTimeOffsetMinutes
    ) {
        if (!startupReady) {
            return@LaunchedEffect
        }
        if (
            !settingsUiState.alarmEnabled ||
            settingsUiState.alarmMode != AlarmMode.BIO_TIME_SMART_WINDOW ||
            settingsUiState.alarmBioTimeUpdatePolicy != AlarmBioTimeUpdatePolicy.FOLLOW_LATEST_BIOTIME
        ) {
            return@LaunchedEffect
        }

        // No alarm is recorded as scheduled, or the recorded trigger has already passed, so there
        // is nothing to move.
        val activeAlarmEpochMillis = settingsUiState.alarmScheduledEpochMillis ?: return@LaunchedEffect
        if (activeAlarmEpochMillis <= System.currentTimeMillis()) {
            return@LaunchedEffect
        }

        // An equal offset means the alarm already reflects it. This check also stops the re-run
        // caused by this effect's own onAlarmScheduled call, which changes two of the keys.
        if (dashboardState.bioTimeOffsetMinutes == settingsUiState.alarmLastBioTimeOffsetMinutes) {
            return@LaunchedEffect
        }

        // Without exact-alarm access the alarm stays as it is. No settings screen is opened here,
        // unlike scheduleAlarm.
        if (!alarmScheduler.canScheduleExactAlarms()) {
            return@LaunchedEffect
        }

        val target = runCatching { LocalTime.parse(settingsUiState.alarmTargetTime) }
            .getOrNull()
            ?: return@LaunchedEffect

        val estimate = runCatching {
            calculateAlarmScheduleUseCase(
                now = LocalDateTime.now(),
                alarmMode = settingsUiState.alarmMode,
                targetTime = target,
                windowMinutes = settingsUiState.alarmBestWindowMinutes,
                bioTimeOffsetMinutes = dashboardState.bioTimeOffsetMinutes,
                repeatDays = settingsUiState.alarmRepeatDays
            )
        }.getOrNull() ?: return@LaunchedEffect

        // Automatic moves stay on the same day and within a small shift; anything larger is left to the user.
        val zoneId = ZoneId.systemDefault()
        // Both instants are compared as dates in the device's current zone, so a move that crosses
        // midnight counts as a different day.
        val activeAlarmDate = Instant.ofEpochMilli(activeAlarmEpochMillis).atZone(zoneId).toLocalDate()
        val nextAlarmDate = Instant.ofEpochMilli(estimate.triggerEpochMillis).atZone(zoneId).toLocalDate()
        // Integer division truncates to whole minutes. An active 07:00 alarm moved to 07:40 gives
        // 40 and goes ahead. Moved to 05:20 it gives 100, which is above 90, so it is skipped. A
        // shift of 90 minutes 59 seconds counts as 90.
        val shiftMinutes = Math.abs(estimate.triggerEpochMillis - activeAlarmEpochMillis) / 60_000L
        val isSafeAutomaticShift = activeAlarmDate == nextAlarmDate &&
            shiftMinutes <= MAX_SAFE_AUTO_RESCHEDULE_SHIFT_MINUTES

        if (!isSafeAutomaticShift) {
            // A move that is skipped is reported so the user can reschedule by hand. The existing
            // alarm stays in place.
            settingsViewModel.onAlarmAutoRescheduleSkipped()
            return@LaunchedEffect
        }

        runCatching {
            alarmScheduler.scheduleNextAlarm(
                estimate = estimate,
                settings = settingsUiState.toAppSettings(),
                bioTimeOffsetMinutesAtSchedule = dashboardState.bioTimeOffsetMinutes
            )
            // The new trigger and the offset are saved together. The stored offset is what the
            // offset check above compares against on the next run.
            settingsViewModel.onAlarmScheduled(
                estimate.triggerEpochMillis,
                dashboardState.bioTimeOffsetMinutes
            )
            // Reported after onAlarmScheduled, as a separate notice that the move was automatic.
            settingsViewModel.onAlarmAutoRescheduled(estimate.triggerEpochMillis)
        }.onFailure {
            settingsViewModel.onAlarmFailed(
                "GarveRex could not refresh the scheduled BioTime alarm after the latest update."
            )
        }
    }

    // Schedules from the string passed in, not from stored state. The save runs asynchronously,
    // while the estimate and the copied settings already use the new target, so scheduling does
    // not wait for the save.
    val scheduleAlarm: (String) -> Unit = { target ->
        uiScope.launch {
            settingsViewModel.saveAlarmTargetTime(target)
        }
        val parsedTarget = runCatching { LocalTime.parse(target) }.getOrNull()
        val estimate = parsedTarget?.let { requestedTarget ->
            runCatching {
                calculateAlarmScheduleUseCase(
                    now = java.time.LocalDateTime.now(),
                    alarmMode = settingsUiState.alarmMode,
                    targetTime = requestedTarget,
                    windowMinutes = settingsUiState.alarmBestWindowMinutes,
                    bioTimeOffsetMinutes = dashboardState.bioTimeOffsetMinutes,
                    repeatDays = settingsUiState.alarmRepeatDays
                )
            }.getOrNull()
        }

        when {
            // An unparseable time or a use-case failure both give a null estimate, and both are
            // reported as an invalid HH:mm entry.
            estimate == null -> {
                settingsViewModel.onAlarmFailed("Enter a valid wake time in HH:mm to schedule the alarm.")
            }
            // Checked after validation, so the exact-alarm settings screen opens only for a valid
            // time. The user then has to tap Schedule again.
            !alarmScheduler.canScheduleExactAlarms() -> {
                alarmScheduler.openExactAlarmSettings()
                settingsViewModel.onAlarmFailed("Allow exact alarms for GarveRex, then tap Schedule again.")
            }
            else -> {
                runCatching {
                    alarmScheduler.scheduleNextAlarm(
                        estimate = estimate,
                        settings = settingsUiState.toAppSettings().copy(alarmTargetTime = target),
                        bioTimeOffsetMinutesAtSchedule = dashboardState.bioTimeOffsetMinutes
                    )
                    settingsViewModel.onAlarmScheduled(
                        estimate.triggerEpochMillis,
                        dashboardState.bioTimeOffsetMinutes
                    )
                }.onFailure {
                    settingsViewModel.onAlarmFailed("GarveRex could not schedule the alarm on this device.")
                }
            }
        }
    }

    // Cancels in the system first, then clears the stored schedule in the view model.
    val cancelAlarm: () -> Unit = {
        alarmScheduler.cancelScheduledAlarm()
        settingsViewModel.onAlarmCancelled()
    }

    // A delegated State, so changes to the back stack recompose the title, the back button and the
    // bottom bar.
    val currentBackStackEntry by navController.currentBackStackEntryAsState()
    val currentDestination = currentBackStackEntry?.destination
    // Before the NavHost has set its graph there is no route, and the Dashboard is assumed.
    val currentRoute = currentDestination?.route ?: Destinations.Dashboard.route
    // Export follows its own chosen language. Settings, Alarm and About follow the settings
    // language. Every other screen uses the dashboard's active language.
    val selectedLanguage = when (currentRoute) {
        Destinations.Export.route -> exportState.selectedLanguage
        Destinations.Settings.route, Destinations.Alarm.route, Destinations.About.route -> settingsUiState.language
        else -> dashboardState.activeLanguage
    }
    // Routes not listed here get the fixed app name as their title.
    val title = when (currentRoute) {
        Destinations.Dashboard.route -> strings.get(Destinations.Dashboard.labelKey, selectedLanguage)
        Destinations.Alarm.route -> strings.get(Destinations.Alarm.labelKey, selectedLanguage)
        Destinations.Trends.route -> strings.get(Destinations.Trends.labelKey, selectedLanguage)
        Destinations.Inputs.route -> strings.get(Destinations.Inputs.labelKey, selectedLanguage)
        Destinations.Sources.route -> strings.get(Destinations.Sources.labelKey, selectedLanguage)
        Destinations.Export.route -> strings.get(Destinations.Export.labelKey, selectedLanguage)
        Destinations.Settings.route -> strings.get(Destinations.Settings.labelKey, selectedLanguage)
        Destinations.About.route -> strings.get(Destinations.About.labelKey, selectedLanguage)
        else -> "GarveRex"
    }
    // Only Alarm and About show a back arrow, which pops one entry. The top-level tabs are reached
    // through the bottom bar.
    val showBackButton = currentRoute == Destinations.Alarm.route || currentRoute == Destinations.About.route

    // The Scaffold and its bars use transparent or semi-transparent colours so that whatever is
    // drawn behind this composable shows through.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = title) },
                navigationIcon = {
                    if (showBackButton) {
                        IconButton(onClick = { navController.popBackStack() }) {
                            Text(text = "<")
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.2f),
                    navigationIconContentColor = MaterialTheme.colorScheme.onBackground,
                    titleContentColor = MaterialTheme.colorScheme.onBackground
                )
            )
        },
        bottomBar = {
            if (currentRoute != Destinations.About.route) {
                // About hides the bottom bar completely, so the back arrow is the only way out of
                // it.
                NavigationBar(
                    containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.3f),
                    tonalElevation = 0.dp
                ) {
                    // The destination, route and language are passed in so that the tab selection
                    // and the labels match the top bar.
                    BottomNavigationItems(
                        currentDestination = currentDestination,
                        currentRoute = currentRoute,
                        compactNavigation = compactNavigation,
                        strings = strings,
                        language = selectedLanguage,
                        navController = navController
                    )
                }
            }
        },
        containerColor = Color.Transparent
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = Destinations.Dashboard.route,
            modifier = Modifier.padding(innerPadding)
        ) {
            // The State holders are passed, not their values. The derived previews and the
            // callbacks are computed in this scope from the current state on each recomposition.
            garveRexNavGraph(
                navController = navController,
                dashboardState = dashboardStateHolder,
                trendsState = trendsStateHolder,
                trendsViewModel = trendsViewModel,
                garveRexViewModel = garveRexViewModel,
                settingsState = settingsStateHolder,
                settingsViewModel = settingsViewModel,
                sourcesState = sourcesStateHolder,
                exportState = exportStateHolder,
                exportViewModel = exportViewModel,
                inputsState = manualInputsHolder,
                onAddHomeWidget = addBioTimeHomeWidget,
                onHealthConnectAction = healthConnectActionHandler,
                openHealthConnectAccess = { openHealthConnectAccess() },
                onRequestMotionPermission = requestMotionPermission,
                onConnectCrsPlatform = connectCrsPlatform,
                onSyncCrsPlatform = syncCrsPlatformNow,
                onDisconnectCrsPlatform = disconnectCrsPlatform,
                onAlarmEnabledChange = { enabled ->
                    settingsViewModel.onEvent(SettingsEvent.UpdateAlarmEnabled(enabled))
                    if (!enabled) {
                        // Turning the alarm off cancels the system alarm at once. Turning it on
                        // does not schedule anything until the user taps Schedule.
                        alarmScheduler.cancelScheduledAlarm()
                        settingsViewModel.onAlarmCancelled()
                    }
                },
                onPickAlarmSound = openAlarmToneSelection,
                onUseDefaultAlarmSound = useDefaultAlarmTone,
                onSaveAlarmTargetTime = saveAlarmTarget,
                onScheduleAlarm = scheduleAlarm,
                onCancelAlarm = cancelAlarm,
                alarmEstimate = alarmEstimate,
                bedtimeReminderPreviewText = if (bedtimeTarget != null) {
                    BedtimeReminderCopy.build(
                        language = settingsUiState.language,
                        tone = settingsUiState.bedtimeReminderTone,
                        reminderTimeText = formatTime(
                            bedtimeTarget.minusMinutes(settingsUiState.bedtimeReminderLeadMinutes.toLong()),
                            settingsUiState.use24HourTime
                        ),
                        bedtimeText = formatTime(bedtimeTarget, settingsUiState.use24HourTime)
                    ).preview
                } else {
                    null
                },
                focusReminderPreviewText = RhythmGuidanceReminderCopy.build(
                    language = settingsUiState.language,
                    type = RhythmGuidanceType.FOCUS,
                    reminderTimeText = formatTime(
                        focusReminderTarget.minusMinutes(settingsUiState.rhythmGuidanceLeadMinutes.toLong()),
                        settingsUiState.use24HourTime
                    ),
                    targetTimeText = formatTime(focusReminderTarget, settingsUiState.use24HourTime)
                ).preview,
                restReminderPreviewText = RhythmGuidanceReminderCopy.build(
                    language = settingsUiState.language,
                    type = RhythmGuidanceType.REST,
                    reminderTimeText = formatTime(
                        restReminderTarget.minusMinutes(settingsUiState.rhythmGuidanceLeadMinutes.toLong()),
                        settingsUiState.use24HourTime
                    ),
                    targetTimeText = formatTime(restReminderTarget, settingsUiState.use24HourTime)
                ).preview,
                onSaveCrsPlatformDraft = saveCrsPlatformDraft,
                onCheckForAppUpdate = checkForUpdateNow,
                onOpenAppUpdateDownload = openDownloadedUpdate,
                onAllowAppInstallPermission = openAppInstallSettings,
                onOpenDownloads = openDownloadedApkFolder,
                onOpenAppUpdatePage = openAppUpdatePage,
                onOpenDonation = openDonationPage
            )
        }
    }

    // Drawn after the Scaffold so the dialog sits above it. It waits for startup so that the
    // language and the preference flag are already settled.
    if (startupReady && showFirstRunOnboarding) {
        FirstRunOnboardingDialog(
            language = selectedLanguage,
            onStartCalibration = { finishFirstRunOnboarding(navigateToInputs = true) },
            onDismiss = { finishFirstRunOnboarding(navigateToInputs = false) }
        )
    }
}

/**
 * Preference key in the garverex_onboarding file. The stored value true means the dialog has been
 * completed or dismissed.
 */
private const val FIRST_RUN_ONBOARDING_COMPLETE = "first_run_onboarding_complete"

/**
 * The largest number of whole minutes an automatic BioTime alarm move may shift the trigger by.
 */
private const val MAX_SAFE_AUTO_RESCHEDULE_SHIFT_MINUTES = 90L

/**
 * Returns at once if the route is already showing. If the route is further down the stack it pops
 * back to that entry. Otherwise it navigates, popping to the start destination with state saved,
 * so each tab keeps a single copy and gets its earlier state back.
 */
internal fun navigateToTopLevel(controller: NavHostController, route: String) {
    if (controller.currentDestination?.route == route) return
    if (controller.popBackStack(route = route, inclusive = false)) return
    controller.navigate(route) {
        popUpTo(controller.graph.findStartDestination().id) {
            saveState = true
        }
        launchSingleTop = true
        restoreState = true
    }
}

/**
 * Each when below lists all four languages with no else branch, so adding a LocalisationLanguage
 * value makes these expressions fail to compile until a translation is added.
 */
@Composable
private fun FirstRunOnboardingDialog(
    language: com.garverex.app.domain.model.LocalisationLanguage,
    onStartCalibration: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Dismissing from outside the dialog takes the same path as Not now, so it also marks
    // onboarding as complete.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                when (language) {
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

/**
 * Localised label for the confirm button, which finishes onboarding and opens Inputs.
 */
@Composable
private fun StartCalibrationLabel(language: LocalisationLanguage) {
    Text(
        when (language) {
            LocalisationLanguage.CZECH -> "Začít kalibraci"
            LocalisationLanguage.SPANISH -> "Empezar la calibración"
            LocalisationLanguage.HUNGARIAN -> "Kalibrálás indítása"
            LocalisationLanguage.ENGLISH -> "Start calibration"
        },
    )
}

/**
 * Localised label for the dismiss button, which finishes onboarding and stays on the current
 * screen.
 */
@Composable
private fun DismissLabel(language: LocalisationLanguage) {
    Text(
        when (language) {
            LocalisationLanguage.CZECH -> "Teď ne"
            LocalisationLanguage.SPANISH -> "Ahora no"
            LocalisationLanguage.HUNGARIAN -> "Most nem"
            LocalisationLanguage.ENGLISH -> "Not now"
        },
    )
}

/**
 * Text for the wake point the estimate chose, plus the BioTime at that moment.
 */
internal fun buildAlarmPreviewText(
    estimate: AlarmScheduleEstimate,
    language: LocalisationLanguage,
    use24HourTime: Boolean,
): String {
    val scheduledTime = TimeUtils.formatTime(estimate.scheduledAt.toLocalTime(), use24HourTime)
    val bioTime = TimeUtils.formatTime(estimate.scheduledBioTime, use24HourTime)
    // A window exists when its start and end differ. A 06:30 to 07:00 window reads "Best wake
    // point: 06:45  BioTime 07:15", and an exact alarm reads "Next alarm: …" instead.
    val hasWindow = estimate.windowStart != estimate.windowEnd
    return when (language) {
        LocalisationLanguage.CZECH ->
            if (hasWindow) "Nejlepší čas probuzení: $scheduledTime  BioTime $bioTime" else "Další budík: $scheduledTime  BioTime $bioTime"
        LocalisationLanguage.SPANISH ->
            if (hasWindow) "Mejor momento para despertar: $scheduledTime  BioTime $bioTime" else "Siguiente alarma: $scheduledTime  BioTime $bioTime"
        LocalisationLanguage.HUNGARIAN ->
            if (hasWindow) "Legjobb ebredesi pont: $scheduledTime  BioTime $bioTime" else "Kovetkezo ebreszto: $scheduledTime  BioTime $bioTime"
        LocalisationLanguage.ENGLISH ->
            if (hasWindow) "Best wake point: $scheduledTime  BioTime $bioTime" else "Next alarm: $scheduledTime  BioTime $bioTime"
    }
}

/**
 * The time range the smart window covers, or the single chosen time when there is no window.
 */
internal fun buildAlarmWindowText(
    estimate: AlarmScheduleEstimate,
    language: LocalisationLanguage,
    use24HourTime: Boolean,
): String {
    val start = TimeUtils.formatTime(estimate.windowStart.toLocalTime(), use24HourTime)
    val end = TimeUtils.formatTime(estimate.windowEnd.toLocalTime(), use24HourTime)
    // With no window, start equals end, so only end is shown. For example, "Chosen wake time:
    // 07:00".
    val hasWindow = estimate.windowStart != estimate.windowEnd
    return when (language) {
        LocalisationLanguage.CZECH ->
            if (hasWindow) "Nejlepší okno probuzení: $start - $end" else "Zvolený čas probuzení: $end"
        LocalisationLanguage.SPANISH ->
            if (hasWindow) "Mejor ventana para despertar: $start - $end" else "Hora elegida para despertar: $end"
        LocalisationLanguage.HUNGARIAN ->
            if (hasWindow) "Legjobb ebredesi idoszak: $start - $end" else "Kivalasztott ebredesi ido: $end"
        LocalisationLanguage.ENGLISH ->
            if (hasWindow) "Best wake window: $start - $end" else "Chosen wake time: $end"
    }
}

/**
 * Used when no sound is picked, when the ringtone title cannot be read, and when the stored label
 * is blank.
 */
internal fun defaultAlarmSoundLabel(language: LocalisationLanguage): String =
    when (language) {
        LocalisationLanguage.CZECH -> "Výchozí systémový budík"
        LocalisationLanguage.SPANISH -> "Alarma predeterminada del sistema"
        LocalisationLanguage.HUNGARIAN -> "Alapertelmezett rendszerhang"
        LocalisationLanguage.ENGLISH -> "System default alarm"
    }

// Target wall-clock time for a guidance type and chronotype, shifted back by the BioTime offset.
private fun guidanceTargetTimeFor(
    chronotype: Chronotype,
    bioTimeOffsetMinutes: Int,
    type: RhythmGuidanceType,
): LocalTime {
    // Base wall-clock times for each chronotype. Focus runs 09:30, 10:00, 10:30 and rest runs
    // 19:45, 20:30, 21:15, from morning to evening types.
    val wallClockTarget = when (type) {
        RhythmGuidanceType.FOCUS -> when (chronotype) {
            Chronotype.MORNING -> LocalTime.of(9, 30)
            Chronotype.INTERMEDIATE -> LocalTime.of(10, 0)
            Chronotype.EVENING -> LocalTime.of(10, 30)
        }

        RhythmGuidanceType.REST -> when (chronotype) {
            Chronotype.MORNING -> LocalTime.of(19, 45)
            Chronotype.INTERMEDIATE -> LocalTime.of(20, 30)
            Chronotype.EVENING -> LocalTime.of(21, 15)
        }
    }
    // The offset is passed with its sign flipped. An INTERMEDIATE focus target of 10:00 with an
    // offset of 45 reaches TimeUtils.shift as -45.
    return TimeUtils.shift(wallClockTarget, -bioTimeOffsetMinutes)
}

/**
 * Copies settings state field for field into the AppSettings the schedulers and notifier receive.
 * There are two exceptions: a blank alarm sound label becomes the localised default, and the
 * auto-check flag comes from the nested appUpdateState.
 */
private fun SettingsUiState.toAppSettings(): AppSettings =
    AppSettings(
        chronotypeMode = chronotypeMode,
        manualChronotypeOverride = manualChronotypeOverride,
        alarmEnabled = alarmEnabled,
        alarmMode = alarmMode,
        alarmBioTimeUpdatePolicy = alarmBioTimeUpdatePolicy,
        alarmTargetTime = alarmTargetTime,
        alarmBestWindowMinutes = alarmBestWindowMinutes,
        alarmRepeatDays = alarmRepeatDays,
        alarmSnoozeMinutes = alarmSnoozeMinutes,
        alarmVibrationEnabled = alarmVibrationEnabled,
        alarmOverrideSilentModeEnabled = alarmOverrideSilentModeEnabled,
        alarmLastBioTimeOffsetMinutes = alarmLastBioTimeOffsetMinutes,
        alarmScheduledEpochMillis = alarmScheduledEpochMillis,
        alarmSoundUri = alarmSoundUri,
        alarmSoundLabel = alarmSoundLabel.ifBlank { defaultAlarmSoundLabel(language) },
        bedtimeReminderEnabled = bedtimeReminderEnabled,
        bedtimeReminderLeadMinutes = bedtimeReminderLeadMinutes,
        bedtimeReminderRepeatDays = bedtimeReminderRepeatDays,
        bedtimeReminderTone = bedtimeReminderTone,
        bedtimeReminderScheduledEpochMillis = bedtimeReminderScheduledEpochMillis,
        bedtimeReminderSuggestedTime = bedtimeReminderSuggestedTime,
        rhythmGuidanceRemindersEnabled = rhythmGuidanceRemindersEnabled,
        rhythmGuidanceLeadMinutes = rhythmGuidanceLeadMinutes,
        rhythmGuidanceFocusScheduledEpochMillis = rhythmGuidanceFocusScheduledEpochMillis,
        rhythmGuidanceRestScheduledEpochMillis = rhythmGuidanceRestScheduledEpochMillis,
        rhythmGuidanceFocusTargetTime = rhythmGuidanceFocusTargetTime,
        rhythmGuidanceRestTargetTime = rhythmGuidanceRestTargetTime,
        healthConnectEnabled = healthConnectEnabled,
        fitbitEnabled = fitbitEnabled,
        lightSensorEnabled = lightSensorEnabled,
        motionSensorEnabled = motionSensorEnabled,
        lockScreenBioTimeEnabled = lockScreenBioTimeEnabled,
        lockScreenBioTimePrivacy = lockScreenBioTimePrivacy,
        privacyModeEnabled = privacyModeEnabled,
        language = language,
        themeMode = themeMode,
        use24HourTime = use24HourTime,
        retentionDays = retentionDays,
        appUpdateAutoCheckEnabled = appUpdateState.autoCheckEnabled,
        developerDebugEnabled = developerDebugEnabled,
        externalBridgeEnabled = externalBridgeEnabled,
        platformSyncEnabled = platformSyncEnabled,
        platformBaseUrl = platformBaseUrl,
        platformClientId = platformClientId,
        platformClientSecret = platformClientSecret,
        platformRedirectUri = platformRedirectUri,
        platformSyncDirection = platformSyncDirection,
        platformSyncPreference = platformSyncPreference,
    )

/**
 * Each helper returns State.value. Reading it inside a composition subscribes that scope to later
 * changes of the value.
 */
private fun androidx.compose.runtime.State<GarveRexUiState>.readGarveRexUiState(): GarveRexUiState = value

private fun androidx.compose.runtime.State<TrendUiState>.readTrendUiState(): TrendUiState = value

private fun androidx.compose.runtime.State<SourceUiState>.readSourceUiState(): SourceUiState = value

private fun androidx.compose.runtime.State<ExportUiState>.readExportUiState(): ExportUiState = value

private fun androidx.compose.runtime.State<SettingsUiState>.readSettingsUiState(): SettingsUiState = value

private fun androidx.compose.runtime.State<DailyInputs?>.readDailyInputs(): DailyInputs? = value

private fun androidx.compose.runtime.State<androidx.navigation.NavBackStackEntry?>.readBackStackEntry(): androidx.navigation.NavBackStackEntry? = value
