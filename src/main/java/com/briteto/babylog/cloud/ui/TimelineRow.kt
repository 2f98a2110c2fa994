/*
 * Row kinds of a timeline list, each with a stable key; Day and Record keys embed the date, so one
 * group shown under two days gets distinct keys.
 */
package com.briteto.babylog.cloud.ui

import java.time.LocalDate

private sealed interface TimelineRow {
    val key: String

    data object Header : TimelineRow {
        override val key = "title"
    }

    data object Distribution : TimelineRow {
        override val key = "day-distribution"
    }

    data class Day(
        val date: LocalDate,
        val summary: String?,
    ) : TimelineRow {
        override val key = "day-$date"
    }

    data class Record(
        val day: LocalDate,
        val group: TimelineGroup,
    ) : TimelineRow {
        override val key = "$day-${group.key}"
    }
}
