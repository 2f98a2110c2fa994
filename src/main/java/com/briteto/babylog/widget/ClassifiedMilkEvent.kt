/*
 * One milk-feeding event with its method, reference time, and optional amount and duration.
 */
package com.briteto.babylog.widget

import java.time.Instant

data class ClassifiedMilkEvent(
    val id: String,
    val method: QuickRecordMilkMethod,
    val referenceAt: Instant,
    val amountMl: Int?,
    val durationMinutes: Int?,
)
