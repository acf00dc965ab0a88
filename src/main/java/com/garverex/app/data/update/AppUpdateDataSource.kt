/*
 * Declares the contract for asynchronously checking whether a newer app build exists.
 */
package com.garverex.app.data.update

import com.garverex.app.domain.model.AppUpdateCheckResult

interface AppUpdateDataSource {
    suspend fun checkForUpdate(
        currentVersionCode: Int,
        currentVersionName: String
    ): Result<AppUpdateCheckResult>
}
