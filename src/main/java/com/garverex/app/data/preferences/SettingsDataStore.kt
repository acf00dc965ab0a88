package com.garverex.app.data.preferences

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one store per process for the file name, so every caller that reads or writes
 * settings goes through this single instance.
 */
internal val Context.garveRexSettingsDataStore by preferencesDataStore(name = "garverex_settings")
