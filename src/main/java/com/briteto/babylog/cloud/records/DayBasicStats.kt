/*
 * Holds one day's feeding, sleep and diaper totals as an immutable value, keyed by its date.
 */
package com.briteto.babylog.cloud.records

import java.time.LocalDate

/**
 * Every count defaults to zero and every flag to false, so only the date must be given.
 */
data class DayBasicStats(
    val date: LocalDate,
    val feedingRecorded: Boolean = false,
    val milkSessions: Int = 0,
    val bottleMl: Int = 0,
    val nursingMinutes: Int = 0,
    val sleepRecorded: Boolean = false,
    val sleepMinutes: Int = 0,
    val ongoingSleeps: Int = 0,
    val diaperRecorded: Boolean = false,
    val wetDiapers: Int = 0,
    val poopDiapers: Int = 0,
    val diaperChanges: Int = 0,
)
