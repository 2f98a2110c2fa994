/*
 * A start/end span paired with the sleep minutes credited within it.
 */
package com.briteto.babylog.cloud.records

import java.time.Instant

internal data class CreditedSleepInterval(
    val start: Instant,
    val end: Instant,
    val creditedMinutes: Double,
)
