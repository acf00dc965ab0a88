package com.garverex.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.garverex.app.di.AppContainer
import com.garverex.app.domain.model.AppSettings
import com.garverex.app.navigation.GarveRexNavGraph
import com.garverex.app.presentation.viewmodel.ExportViewModel
import com.garverex.app.presentation.viewmodel.GarveRexViewModel
import com.garverex.app.presentation.viewmodel.SettingsViewModel
import com.garverex.app.presentation.viewmodel.SourcesViewModel
import com.garverex.app.presentation.viewmodel.TrendsViewModel
import com.garverex.app.ui.theme.GarveRexTheme

/**
 * The stored theme around the app shell; the shell's bars are translucent over this background.
 */
@Composable
internal fun ContentBody(
    settings: State<AppSettings>,
    viewModel: GarveRexViewModel,
    trendsViewModel: TrendsViewModel,
    sourcesViewModel: SourcesViewModel,
    exportViewModel: ExportViewModel,
    settingsViewModel: SettingsViewModel,
    container: AppContainer,
) {
    GarveRexTheme(themeMode = settings.value.themeMode) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            GarveRexNavGraph(
                garveRexViewModel = viewModel,
                trendsViewModel = trendsViewModel,
                sourcesViewModel = sourcesViewModel,
                exportViewModel = exportViewModel,
                settingsViewModel = settingsViewModel,
                calculateAlarmScheduleUseCase = container.calculateAlarmScheduleUseCase,
            )
        }
    }
}
