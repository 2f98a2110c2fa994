/*
 * Holds what is needed to show one baby's timeline for a single day: the filtered events, their
 * projection, the grouped rows and an optional summary.
 */
package com.briteto.babylog.cloud.together

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.ui.DayTimelineProjection
import com.briteto.babylog.cloud.ui.TimelineGroup
import java.time.LocalDate

internal data class TogetherSingleDayPresentation(
    val babyId: String,
    val day: LocalDate,
    val filteredEvents: List<CloudEvent>,
    val projection: DayTimelineProjection,
    val groups: List<TimelineGroup>,
    val summaryText: String?,
) {
    /**
     * Only the day and the group count are printed, so event contents stay out of logs.
     */
    override fun toString(): String =
        "TogetherSingleDayPresentation(day=$day, count=${groups.size}, contents=redacted)"
}
