/*
 * One night's result: chained sleep segments, total minutes, wake count and status flags.
 */
package com.briteto.babylog.cloud.records

import java.time.LocalDate

data class NightStats(
    val date: LocalDate,
    val segments: List<NightSegment>,
    val minutes: Int,
    val wakes: Int,
    val reliableWakes: Boolean,
    val finalized: Boolean
)
