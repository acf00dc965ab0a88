/*
 * Names the two kinds of rhythm guidance: focus or rest.
 */
package com.garverex.app.domain.model

enum class RhythmGuidanceType {
    FOCUS,
    REST
}
