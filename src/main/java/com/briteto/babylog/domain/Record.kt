/*
 * One timestamped log entry for a baby. DailyRecords reads end only for sleeps and milkMl only for
 * feeds.
 */
package com.briteto.babylog.domain

import java.time.Instant

data class Record(
    val id: String,
    val babyId: String,
    val kind: RecordKind,
    val start: Instant,
    val end: Instant? = null,
    val milkMl: Int? = null,
    val milkKind: MilkKind? = null,
    val diaperKind: DiaperKind? = null,
    val note: String = "",
    val createdAt: Instant,
    val updatedAt: Instant,
)
