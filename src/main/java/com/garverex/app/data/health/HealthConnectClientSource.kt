package com.garverex.app.data.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient

/**
 * Where AndroidHealthConnectDataSource gets its client and SDK status; defaults to
 * HealthConnectClient's own, and a test or try can set another.
 */
object HealthConnectClientSource {
    var client: (Context) -> HealthConnectClient = { HealthConnectClient.getOrCreate(it) }
    var sdkStatus: (Context, String) -> Int = { context, providerPackageName ->
        HealthConnectClient.getSdkStatus(context, providerPackageName)
    }
}
