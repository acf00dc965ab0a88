/*
 * Declares two chronotype modes, AUTO and MANUAL, in that order.
 */
package com.garverex.app.domain.model

enum class ChronotypeMode {
    AUTO,
    MANUAL
}
