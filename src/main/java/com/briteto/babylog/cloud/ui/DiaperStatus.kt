/*
 * Immutable snapshot of the latest diaper time, today's change and poop counts, and flags.
 */
package com.briteto.babylog.cloud.ui

import java.time.Instant

data class DiaperStatus(
    val last: Instant?,
    val todayChanges: Int,
    val todayPoops: Int,
    val flags: List<DiaperFlag>,
)
