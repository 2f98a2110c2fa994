/*
 * Builds the view of one local day from synced event revisions. projectDayTimeline keeps the
 * newest non-deleted revision per id, clips sleeps to the day's bounds, puts other in-day events
 * into timed items or the dateOnly list, and flags events without a known date. dayMarkers then
 * turns the point items into markers, merging close milk feeds per baby. DayTimelineProjection
 * holds the result and maps an instant to a 0..1 position across the day.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.CloudEvent
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import com.briteto.babylog.cloud.model.feedingKind
import com.briteto.babylog.cloud.model.hasKnownRecordDate
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.model.text
import java.time.ZoneId

internal data class DayTimelineProjection(
    val day: LocalDate,
    val start: Instant,
    val end: Instant,
    val timed: List<DayTimelineItem>,
    val dateOnly: List<CloudEvent>,
    val excludesUnknownDates: Boolean,
    val markers: List<DayTimelineMarker> = emptyList()
) {
    /**
     * Usually 86400, but 82800 or 90000 on a daylight-saving change day, since both bounds are
     * zoned midnights.
     */
    val daySeconds: Long get() = Duration.between(start, end).seconds
    /**
     * Linear position within the day, clamped: noon of a 24-hour day gives 0.5, earlier instants
     * 0, later ones 1.
     */
    fun ratio(time: Instant): Float {
        val total = Duration.between(start, end).toMillis()
        // A zero-length range returns 0 instead of dividing by zero.
        if (total <= 0) return 0f
        return (Duration.between(start, time).toMillis().toDouble() / total)
            .coerceIn(0.0, 1.0).toFloat()
    }
}

// Milk feeds of the same baby less than an hour apart share one marker; every other point event gets its own.
private fun dayMarkers(timed: List<DayTimelineItem>): List<DayTimelineMarker> {
    // Only items with a null end qualify, which excludes sleeps because they always get an end.
    val feeds = timed.filter { it.end == null }.map { it.event }
        .filter { it.type == "feeding" && feedingKind(it.data) == "milk" }
    val markers = mutableListOf<DayTimelineMarker>()
    feeds.groupBy { it.babyId }.values.forEach { childFeeds ->
        var current = mutableListOf<CloudEvent>()
        childFeeds.sortedWith(compareBy<CloudEvent>({ it.timestamp }, { it.id })).forEach { event ->
            if (current.isNotEmpty() && Duration.between(current.last().timestamp, event.timestamp) > Duration.ofHours(1)) {
                markers.add(DayTimelineMarker(current.toList())); current = mutableListOf()
            }
            current.add(event)
        }
        if (current.isNotEmpty()) markers.add(DayTimelineMarker(current.toList()))
    }
    timed.filter { it.end == null }.map { it.event }
        .filterNot { it.type == "feeding" && feedingKind(it.data) == "milk" }
        .forEach { markers.add(DayTimelineMarker(listOf(it))) }
    return markers.sortedWith(compareBy<DayTimelineMarker>({ it.start }, { it.event.id }))
}

private fun CloudEvent.hasKnownTimelineDate(): Boolean = hasKnownRecordDate()

internal fun projectDayTimeline(events: List<CloudEvent>, day: LocalDate, zone: ZoneId, now: Instant): DayTimelineProjection {
    val start = day.atStartOfDay(zone).toInstant()
    val end = day.plusDays(1).atStartOfDay(zone).toInstant()
    val timed = mutableListOf<DayTimelineItem>()
    val markers = mutableListOf<CloudEvent>()
    var hasUndatedEvents = false
    // The winner has the highest version, with updatedAt breaking ties; deletion is checked on
    // that winner, so a newer tombstone hides the event.
    events.groupBy { it.id }.values.map { revisions -> revisions.maxWith(compareBy({ it.version }, { it.updatedAt })) }
        .filterNot { it.deleted }
        .forEach { event ->
            if (!event.hasKnownTimelineDate()) { hasUndatedEvents = true; return@forEach }
            if (event.type == "sleep") {
                val rawStart = text(event.data, "sleep_start")
                val rawEnd = text(event.data, "sleep_end")
                // A missing sleep_start falls back to the timestamp, but an unparseable start or
                // end drops the sleep.
                val itemStart = if (rawStart == null) event.timestamp else {
                    runCatching { parseCloudInstant(rawStart) }.getOrNull() ?: return@forEach
                }
                val itemEnd = if (rawEnd == null) null else {
                    runCatching { parseCloudInstant(rawEnd) }.getOrNull() ?: return@forEach
                }
                // An unfinished sleep runs until now.
                val effectiveEnd = itemEnd ?: now
                // Drops sleeps of zero or negative length and those not overlapping the half-open
                // day range.
                if (effectiveEnd <= itemStart || itemStart >= end || effectiveEnd <= start) return@forEach
                // A sleep from 22:00 the previous day to 06:00 starts at midnight here, with
                // clippedStart true.
                val clippedStart = maxOf(itemStart, start)
                val clippedEnd = minOf(effectiveEnd, end)
                if (clippedEnd > clippedStart) {
                    timed.add(DayTimelineItem(
                        event, clippedStart, clippedEnd, itemEnd == null,
                        (itemStart < start), effectiveEnd > end
                    ))
                }
            } else if (event.timestamp >= start && event.timestamp < end) {
                // Measurement, vaccine and milestone events go to the dateOnly list, sorted by
                // type then id.
                if (event.type in setOf("measurement", "vaccine", "milestone")) markers.add(event)
                else timed.add(DayTimelineItem(event, event.timestamp))
            }
        }
    val sortedTimed = timed.sortedWith(compareBy<DayTimelineItem>({ it.start }, { it.event.id }))
    val sortedMarkers = markers.sortedWith(compareBy<CloudEvent>({ it.type }, { it.id }))
    // dayMarkers receives the unsorted items and sorts its own output.
    return DayTimelineProjection(day, start, end, sortedTimed, sortedMarkers, hasUndatedEvents, dayMarkers(timed))
}
