package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.CloudEvent
import java.time.Duration
import java.time.Instant
import java.time.LocalDate

internal data class DayTimelineProjection(
    val day: LocalDate,
    val start: Instant,
    val end: Instant,
    val timed: List<DayTimelineItem>,
    val dateOnly: List<CloudEvent>,
    val excludesUnknownDates: Boolean,
    val markers: List<DayTimelineMarker> = emptyList()
) {
    val daySeconds: Long get() = Duration.between(start, end).seconds
    fun ratio(time: Instant): Float {
        val total = Duration.between(start, end).toMillis()
        // A zero or negative span returns 0 instead of dividing by zero.
        if (total <= 0) return 0f
        // Times outside the window clamp to the edges; noon in a midnight-to-midnight day gives
        // 0.5.
        return (Duration.between(start, time).toMillis().toDouble() / total)
            .coerceIn(0.0, 1.0).toFloat()
    }
}
