/*
 * Holds one baby's aggregated feeding, sleep and diaper totals over a range of days, with per-day
 * rows, recorded-day counts and an optional earlier period for comparison.
 */
package com.briteto.babylog.cloud.records

import com.briteto.babylog.cloud.model.CloudEvent
import java.time.Instant
import java.time.LocalDate

/**
 * requestedDays and eligibleDays both default to days.size, so a caller that puts days into
 * skippedDays must pass both counts itself; previous nests another BasicStats for the comparison
 * period.
 */
data class BasicStats(
    val babyId: String,
    val days: List<DayBasicStats>,
    val asOf: Instant,
    val zoneId: String,
    val totalBottleMl: Int,
    val totalNursingMinutes: Int,
    val totalMilkSessions: Int,
    val totalSleepMinutes: Int,
    val wetDiapers: Int,
    val poopDiapers: Int,
    val diaperChanges: Int,
    val feedingRecordedDays: Int,
    val sleepRecordedDays: Int,
    val diaperRecordedDays: Int,
    val ongoingSleeps: Int,
    val unsupportedRecords: Int,
    val requestedDays: Int = days.size,
    val eligibleDays: Int = days.size,
    val skippedDays: Set<LocalDate> = emptySet(),
    val poopOnly: Boolean = false,
    val expanded: List<ExpandedDayStats> = emptyList(),
    val sourceEvents: List<CloudEvent> = emptyList(),
    val previous: BasicStats? = null,
    val comparisonUnavailable: Boolean = false,
    val babyBirthDate: LocalDate? = null,
    val coverages: Map<String, StatsDataCoverage> = emptyMap(),
    val limitation: String = "仅汇总已同步记录。没有记录的日期不代表没有发生；进行中睡眠不计已完成时长。记录覆盖不代表全天完整，不能用于诊断或推断原因。",
)
