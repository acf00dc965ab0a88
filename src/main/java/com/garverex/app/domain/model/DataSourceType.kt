/*
 * Enumerates seven data source kinds, and declaration order sets each constant's ordinal.
 */
package com.garverex.app.domain.model

enum class DataSourceType {
    MANUAL,
    LIGHT_SENSOR,
    MOTION_SENSOR,
    HEALTH_CONNECT,
    FITBIT,
    EXTERNAL_SENSOR_BRIDGE,
    CRS_PLATFORM_SYNC
}
