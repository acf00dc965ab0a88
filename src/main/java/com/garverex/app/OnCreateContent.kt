/*
 * Builds the root Compose content from an AppContainer. It collects the repository's settings flow
 * as Compose state and gets five view models through factories that call the container's init
 * functions. It then passes the settings, the view models and the container to ContentBody inside
 * a LocalStrings provider.
 */
package com.garverex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garverex.app.di.AppContainer
import com.garverex.app.di.SimpleViewModelFactory
import com.garverex.app.domain.model.AppSettings
import com.garverex.app.presentation.viewmodel.GarveRexViewModel
import com.garverex.app.presentation.viewmodel.ExportViewModel
import com.garverex.app.presentation.viewmodel.SettingsViewModel
import com.garverex.app.presentation.viewmodel.SourcesViewModel
import com.garverex.app.presentation.viewmodel.TrendsViewModel
import com.garverex.app.ui.localisation.LocalStrings

internal class OnCreateContent(private val container: AppContainer) {

    @Composable
    operator fun invoke() {
        // ContentBody sees the default AppSettings() until the repository's flow emits its first
        // value.
        val settings = container.repository.observeSettings()
            .collectAsState(initial = AppSettings())

        // viewModel keeps each instance in the nearest ViewModelStoreOwner, keyed by type. The
        // factory lambda runs only when no instance of that type is stored yet, and later
        // recompositions reuse the stored instance.
        val garveRexViewModel: GarveRexViewModel = viewModel(
            factory = SimpleViewModelFactory {
                container.garveRexViewModelInit()
            },
        )
        val trendsViewModel: TrendsViewModel = viewModel(
            factory = SimpleViewModelFactory {
                container.trendsViewModelInit()
            },
        )
        val sourcesViewModel: SourcesViewModel = viewModel(
            factory = SimpleViewModelFactory {
                container.sourcesViewModelInit()
            },
        )
        val exportViewModel: ExportViewModel = viewModel(
            factory = SimpleViewModelFactory {
                container.exportViewModelInit()
            },
        )
        val settingsViewModel: SettingsViewModel = viewModel(
            factory = SimpleViewModelFactory {
                container.settingsViewModelInit()
            },
        )

        // ContentBody and everything composed inside it read LocalStrings as the container's
        // stringsProvider.
        CompositionLocalProvider(
            LocalStrings provides container.stringsProvider,
        ) {
            ContentBody(
                settings = settings,
                viewModel = garveRexViewModel,
                trendsViewModel = trendsViewModel,
                sourcesViewModel = sourcesViewModel,
                exportViewModel = exportViewModel,
                settingsViewModel = settingsViewModel,
                container = container,
            )
        }
    }
}
