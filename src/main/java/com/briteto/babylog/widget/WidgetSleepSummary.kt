/*
 * Widget sleep state, where a non-null ongoing start alone marks it as sleeping.
 */
package com.briteto.babylog.widget

import java.time.Instant

data class WidgetSleepSummary(
    val ongoingStartAt: Instant? = null,
    val lastWakeAt: Instant? = null,
) {
    val isSleeping: Boolean
        get() = ongoingStartAt != null
}
