package com.garverex.app.data.platform

import android.net.Uri
import com.garverex.app.domain.model.AppSettings
import com.garverex.app.domain.model.CrsPlatformSyncState
import com.garverex.app.domain.model.DailySummarySnapshot
import com.garverex.app.domain.model.DataSourceStatus
import com.garverex.app.domain.model.NormalisedRhythmInput
import kotlinx.coroutines.flow.StateFlow

interface CrsPlatformSyncDataSource {
    fun observeSyncState(): StateFlow<CrsPlatformSyncState>

    suspend fun refresh(settings: AppSettings)

    /** Returns the authorize URL to open in the browser. */
    suspend fun prepareConnection(settings: AppSettings): Result<String>

    suspend fun completeAuthorization(
        callbackUri: Uri,
        settings: AppSettings,
    ): Result<CrsPlatformSyncState>

    suspend fun syncNow(
        settings: AppSettings,
        latestSnapshot: DailySummarySnapshot?,
        normalisedInput: NormalisedRhythmInput?,
    ): Result<CrsPlatformSyncState>

    suspend fun disconnect(): Result<Unit>

    fun getStatus(enabled: Boolean): DataSourceStatus
}
