package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.records.DayBasicStats

/**
 * The day's line above a single baby's timeline: only the recorded categories, null when none was
 * recorded. For example "喂奶 6 次 · 睡眠 2小时30分 · 尿布 5 次".
 */
internal fun daySummary(day: DayBasicStats): String? = listOfNotNull(
    "喂奶 ${day.milkSessions} 次".takeIf { day.feedingRecorded },
    "睡眠 ${durationText(day.sleepMinutes)}".takeIf { day.sleepRecorded },
    "尿布 ${day.diaperChanges} 次".takeIf { day.diaperRecorded },
).joinToString(" · ").ifEmpty { null }
