/*
 * Builds the app's navigation graph by registering one composable destination per route:
 * Dashboard, Alarm, Trends, Inputs, Sources, Export, Settings and About. garveRexNavGraph takes
 * every view model, state holder and callback the screens need and packs them into a
 * NavHostDestinations instance, which it then runs against the receiving NavGraphBuilder. Values
 * wrapped in State are read inside each destination's content, so they are read when that screen
 * composes. Plain values and lambdas are captured when the graph is built, so changes to them
 * reach the screens only through a new call to garveRexNavGraph.
 */
package com.garverex.app.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable

import com.garverex.app.domain.model.AlarmScheduleEstimate
import com.garverex.app.domain.model.DailyInputs
import com.garverex.app.presentation.event.SettingsEvent
import com.garverex.app.presentation.state.GarveRexUiState
import com.garverex.app.presentation.state.ExportUiState
import com.garverex.app.presentation.state.SettingsUiState
import com.garverex.app.presentation.state.SourceUiState
import com.garverex.app.presentation.state.TrendUiState
import com.garverex.app.presentation.viewmodel.GarveRexViewModel
import com.garverex.app.presentation.viewmodel.ExportViewModel
import com.garverex.app.presentation.viewmodel.SettingsViewModel
import com.garverex.app.presentation.viewmodel.TrendsViewModel
import com.garverex.app.ui.screens.AboutScreen
import com.garverex.app.ui.screens.SettingsScreen

/**
 * Holds the graph's inputs as a function object of type (NavGraphBuilder) -> Unit, so
 * garveRexNavGraph can forward its parameter list once and apply the result to its receiver. Its
 * constructor order is positional and must match the argument order in garveRexNavGraph, because
 * several neighbours share a type. For example, the four () -> Unit health and motion callbacks
 * could be swapped without any compile error.
 */
private class NavHostDestinations(
    private val onAddHomeWidget: () -> Unit,
    private val dashboardState: State<GarveRexUiState>,
    private val navController: NavHostController,
    private val settingsViewModel: SettingsViewModel,
    private val onAlarmEnabledChange: (Boolean) -> Unit,
    private val alarmEstimate: AlarmScheduleEstimate?,
    private val bedtimeReminderPreviewText: String?,
    private val focusReminderPreviewText: String?,
    private val restReminderPreviewText: String?,
    private val onPickAlarmSound: () -> Unit,
    private val onUseDefaultAlarmSound: () -> Unit,
    private val onSaveAlarmTargetTime: (String) -> Unit,
    private val onScheduleAlarm: (String) -> Unit,
    private val onCancelAlarm: () -> Unit,
    private val settingsState: State<SettingsUiState>,
    private val trendsViewModel: TrendsViewModel,
    private val trendsState: State<TrendUiState>,
    private val garveRexViewModel: GarveRexViewModel,
    private val inputsState: State<DailyInputs>,
    private val onHealthConnectAction: () -> Unit,
    private val openHealthConnectAccess: () -> Unit,
    private val onRequestMotionPermission: () -> Unit,
    private val onConnectCrsPlatform: (String, String, String, String) -> Unit,
    private val onSyncCrsPlatform: () -> Unit,
    private val onDisconnectCrsPlatform: () -> Unit,
    private val sourcesState: State<SourceUiState>,
    private val exportViewModel: ExportViewModel,
    private val exportState: State<ExportUiState>,
    private val onSaveCrsPlatformDraft: (String, String, String, String) -> Unit,
    private val onCheckForAppUpdate: () -> Unit,
    private val onOpenAppUpdateDownload: () -> Unit,
    private val onAllowAppInstallPermission: () -> Unit,
    private val onOpenDownloads: () -> Unit,
    private val onOpenAppUpdatePage: () -> Unit,
    private val onOpenDonation: (() -> Unit)?,
) : (NavGraphBuilder) -> Unit {
    // Each destination is registered under its route from Destinations. Reusing the same route
    // string twice would make the later entry unreachable by that route.
    override fun invoke(graph: NavGraphBuilder) {
        // Making the builder the receiver lets the composable extension calls below resolve
        // against this graph.
        with(graph) {
            // A fresh DashboardContent is built from the widget callback, dashboard state and nav
            // controller each time this content composes, and it is invoked with the current back
            // stack entry.
            composable(Destinations.Dashboard.route) { backStackEntry ->
                with(DashboardContent(onAddHomeWidget, dashboardState, navController)) { invoke(backStackEntry) }
            }
            // alarmDestination runs once, while the graph is built, and returns the content
            // lambda. So alarmEstimate and the three reminder preview strings are fixed at that
            // moment, while settingsState and dashboardState are passed as holders and stay live.
            composable(
                Destinations.Alarm.route,
                content = alarmDestination(
                    settingsViewModel = settingsViewModel,
                    onAlarmEnabledChange = onAlarmEnabledChange,
                    alarmEstimate = alarmEstimate,
                    bedtimeReminderPreviewText = bedtimeReminderPreviewText,
                    focusReminderPreviewText = focusReminderPreviewText,
                    restReminderPreviewText = restReminderPreviewText,
                    onPickAlarmSound = onPickAlarmSound,
                    onUseDefaultAlarmSound = onUseDefaultAlarmSound,
                    onSaveAlarmTargetTime = onSaveAlarmTargetTime,
                    onScheduleAlarm = onScheduleAlarm,
                    onCancelAlarm = onCancelAlarm,
                    settingsState = settingsState,
                    dashboardState = dashboardState,
                ),
            )
            // The content lambda comes from trendsDestination, which gets the view model and its
            // state holder.
            composable(Destinations.Trends.route, content = trendsDestination(trendsViewModel, trendsState))
            // Inputs receives dashboardState as well as its own DailyInputs holder and the main
            // view model.
            composable(Destinations.Inputs.route, content = inputsDestination(garveRexViewModel, inputsState, dashboardState))
            // Sources gets settingsState besides sourcesState, along with the Health Connect,
            // motion and Crs platform callbacks.
            composable(
                Destinations.Sources.route,
                content = sourcesDestination(
                    onHealthConnectAction = onHealthConnectAction,
                    openHealthConnectAccess = openHealthConnectAccess,
                    onRequestMotionPermission = onRequestMotionPermission,
                    onConnectCrsPlatform = onConnectCrsPlatform,
                    settingsState = settingsState,
                    onSyncCrsPlatform = onSyncCrsPlatform,
                    onDisconnectCrsPlatform = onDisconnectCrsPlatform,
                    sourcesState = sourcesState,
                ),
            )
            // Export content gets only its own view model and state holder.
            composable(Destinations.Export.route, content = exportDestination(exportViewModel, exportState))
            // Unlike the other destinations, Settings is assembled inline, so its derived texts
            // are computed during each composition of this screen.
            composable(Destinations.Settings.route) {
                // Reading the holder's value inside the composable subscribes this content to
                // settings changes.
                val state = settingsState.value
                val onEvent: (SettingsEvent) -> Unit = { event -> settingsViewModel.onEvent(event) }
                // With no estimate, both alarm texts are null and SettingsScreen gets nothing to
                // preview. Otherwise the text follows the current language and the 24-hour-time
                // preference.
                val alarmPreviewText = alarmEstimate?.let { estimate ->
                    buildAlarmPreviewText(estimate, settingsState.value.language, settingsState.value.use24HourTime)
                }
                // Uses the same estimate and formatting settings as the preview above, but goes
                // through buildAlarmWindowText.
                val alarmWindowText = alarmEstimate?.let { estimate ->
                    buildAlarmWindowText(estimate, settingsState.value.language, settingsState.value.use24HourTime)
                }
                // Most callbacks are forwarded unchanged. Health Connect disconnect is the
                // exception: it goes straight to settingsViewModel as a SettingsEvent, and the
                // About link navigates within this graph.
                SettingsScreen(
                    state = state,
                    onEvent = onEvent,
                    onAlarmEnabledChange = onAlarmEnabledChange,
                    alarmPreviewText = alarmPreviewText,
                    alarmWindowText = alarmWindowText,
                    bedtimeSuggestionText = dashboardState.value.suggestedBedtime,
                    bedtimeReminderPreviewText = bedtimeReminderPreviewText,
                    focusReminderPreviewText = focusReminderPreviewText,
                    restReminderPreviewText = restReminderPreviewText,
                    onPickAlarmSound = onPickAlarmSound,
                    onUseDefaultAlarmSound = onUseDefaultAlarmSound,
                    onSaveAlarmTargetTime = onSaveAlarmTargetTime,
                    onScheduleAlarm = onScheduleAlarm,
                    onCancelAlarm = onCancelAlarm,
                    onRequestMotionPermission = onRequestMotionPermission,
                    onHealthConnectAction = onHealthConnectAction,
                    openHealthConnectAccess = openHealthConnectAccess,
                    onDisconnectHealthConnect = { settingsViewModel.onEvent(SettingsEvent.DisconnectHealthConnect) },
                    onSaveCrsPlatformDraft = onSaveCrsPlatformDraft,
                    onConnectCrsPlatform = onConnectCrsPlatform,
                    onSyncCrsPlatform = onSyncCrsPlatform,
                    onDisconnectCrsPlatform = onDisconnectCrsPlatform,
                    onCheckForAppUpdate = onCheckForAppUpdate,
                    onOpenAppUpdateDownload = onOpenAppUpdateDownload,
                    onAllowAppInstallPermission = onAllowAppInstallPermission,
                    onOpenDownloads = onOpenDownloads,
                    onOpenAppUpdatePage = onOpenAppUpdatePage,
                    onOpenAboutPage = { navController.navigate(Destinations.About.route) },
                )
            }
            // About reads only the language from settings state.
            composable(Destinations.About.route) {
                // onOpenDonation may be null, and it is passed through to AboutScreen as it is.
                AboutScreen(
                    language = settingsState.value.language,
                    onOpenDonation = onOpenDonation,
                )
            }
        }
    }
}

/**
 * Adds every route of the app to the NavHost's graph.
 */
internal fun NavGraphBuilder.garveRexNavGraph(
    onAddHomeWidget: () -> Unit,
    dashboardState: State<GarveRexUiState>,
    navController: NavHostController,
    settingsViewModel: SettingsViewModel,
    onAlarmEnabledChange: (Boolean) -> Unit,
    alarmEstimate: AlarmScheduleEstimate?,
    bedtimeReminderPreviewText: String?,
    focusReminderPreviewText: String?,
    restReminderPreviewText: String?,
    onPickAlarmSound: () -> Unit,
    onUseDefaultAlarmSound: () -> Unit,
    onSaveAlarmTargetTime: (String) -> Unit,
    onScheduleAlarm: (String) -> Unit,
    onCancelAlarm: () -> Unit,
    settingsState: State<SettingsUiState>,
    trendsViewModel: TrendsViewModel,
    trendsState: State<TrendUiState>,
    garveRexViewModel: GarveRexViewModel,
    inputsState: State<DailyInputs>,
    onHealthConnectAction: () -> Unit,
    openHealthConnectAccess: () -> Unit,
    onRequestMotionPermission: () -> Unit,
    onConnectCrsPlatform: (String, String, String, String) -> Unit,
    onSyncCrsPlatform: () -> Unit,
    onDisconnectCrsPlatform: () -> Unit,
    sourcesState: State<SourceUiState>,
    exportViewModel: ExportViewModel,
    exportState: State<ExportUiState>,
    onSaveCrsPlatformDraft: (String, String, String, String) -> Unit,
    onCheckForAppUpdate: () -> Unit,
    onOpenAppUpdateDownload: () -> Unit,
    onAllowAppInstallPermission: () -> Unit,
    onOpenDownloads: () -> Unit,
    onOpenAppUpdatePage: () -> Unit,
    onOpenDonation: (() -> Unit)?,
) = NavHostDestinations(
    onAddHomeWidget, dashboardState, navController, settingsViewModel, onAlarmEnabledChange, alarmEstimate,
    bedtimeReminderPreviewText, focusReminderPreviewText, restReminderPreviewText, onPickAlarmSound,
    onUseDefaultAlarmSound, onSaveAlarmTargetTime, onScheduleAlarm, onCancelAlarm, settingsState, trendsViewModel,
    trendsState, garveRexViewModel, inputsState, onHealthConnectAction, openHealthConnectAccess,
    onRequestMotionPermission, onConnectCrsPlatform, onSyncCrsPlatform, onDisconnectCrsPlatform, sourcesState,
    exportViewModel, exportState, onSaveCrsPlatformDraft, onCheckForAppUpdate, onOpenAppUpdateDownload,
    onAllowAppInstallPermission, onOpenDownloads, onOpenAppUpdatePage, onOpenDonation,
).invoke(this)
