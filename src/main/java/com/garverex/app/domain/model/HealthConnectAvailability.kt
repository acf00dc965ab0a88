/*
 * Lists three availability states: available, provider update required, or unavailable.
 */
package com.garverex.app.domain.model

enum class HealthConnectAvailability {
    AVAILABLE,
    PROVIDER_UPDATE_REQUIRED,
    UNAVAILABLE,
}
