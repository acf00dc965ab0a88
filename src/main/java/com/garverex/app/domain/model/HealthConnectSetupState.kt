/*
 * Holds one immutable snapshot of Health Connect setup. It defaults to an unavailable state with
 * no permissions, and derives its permission checks from the required and granted sets.
 */
package com.garverex.app.domain.model

data class HealthConnectSetupState(
    val availability: HealthConnectAvailability = HealthConnectAvailability.UNAVAILABLE,
    val requiredPermissions: Set<String> = emptySet(),
    val grantedPermissions: Set<String> = emptySet(),
    val recommendedAction: HealthConnectAction = HealthConnectAction.NONE,
    val detail: String = "Health Connect is disabled in GarveRex.",
    val lastSyncEpochMillis: Long? = null,
    val sdkStatus: Int? = null,
    val providerPackageName: String = "",
    val lastRefreshRequestedAtEpochMillis: Long? = null,
    val lastRefreshCompletedAtEpochMillis: Long? = null,
    val lastError: String? = null
) {
    val hasAnyPermission: Boolean
        get() = grantedPermissions.isNotEmpty()

    /**
     * This is false when nothing is required, so an empty requirement never reads as complete.
     */
    val hasAllPermissions: Boolean
        get() = requiredPermissions.isNotEmpty() && grantedPermissions.containsAll(requiredPermissions)

    /**
     * Counts only the grants that are also required: required {a,b} with granted {b,c} gives 1.
     */
    val grantedPermissionCount: Int
        get() = grantedPermissions.intersect(requiredPermissions).size
}
