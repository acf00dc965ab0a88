/*
 * Enumerates five action constants: NONE plus setup, app access, permission request and refresh
 * steps.
 */
package com.garverex.app.domain.model

enum class HealthConnectAction {
    NONE,
    OPEN_PROVIDER_SETUP,
    OPEN_APP_ACCESS,
    REQUEST_PERMISSIONS,
    REFRESH,
}
