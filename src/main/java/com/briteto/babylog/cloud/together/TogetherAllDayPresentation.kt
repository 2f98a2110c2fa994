/*
 * Holds one day's combined timeline for display, keeping date-only items apart from the main item
 * list.
 */
package com.briteto.babylog.cloud.together

import java.time.LocalDate

internal data class TogetherAllDayPresentation(
    val day: LocalDate,
    val dateOnly: List<TogetherDateOnlyItem>,
    val items: List<TogetherTimelineAllItem>,
    val excludesUnknownDates: Boolean,
) {
    /**
     * Prints only the day and the item count, so logging this object leaves out entry contents.
     */
    override fun toString(): String =
        "TogetherAllDayPresentation(day=$day, count=${items.size}, contents=redacted)"
}
