/*
 * Per-day totals built by DailyRecords.summary, with sleep in whole minutes.
 */
package com.briteto.babylog.domain

data class DaySummary(
    val milkMl: Int,
    val feedCount: Int,
    val sleepMinutes: Long,
    val diaperCount: Int,
)
