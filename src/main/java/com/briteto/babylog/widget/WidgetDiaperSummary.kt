/*
 * Pairs the time of a diaper record with an optional diaper type.
 */
package com.briteto.babylog.widget

import java.time.Instant

data class WidgetDiaperSummary(
    val at: Instant,
    val diaperType: WidgetDiaperType? = null
)
