package com.garverex.app.domain.model

/**
 * Languages GarveRex can be localised into; adding one means supplying its strings.
 */
enum class LocalisationLanguage {
    ENGLISH,
    CZECH,
    HUNGARIAN,
    SPANISH
}
