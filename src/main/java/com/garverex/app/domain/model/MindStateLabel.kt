/*
 * Five mind-state labels, with MIXED last in declaration order.
 */
package com.garverex.app.domain.model

enum class MindStateLabel {
    SETTLED,
    ACTIVATED,
    TRANSITION,
    SLEEP_READY,
    MIXED,
}
