/*
 * Builds the sleep summary for one night from cloud sleep events. Each event is clipped to the
 * window from 18:00 on the given day to 10:00 the next day, scaled by any recorded actual
 * duration, then sorted and merged when the pieces nearly touch. The first evening segment that
 * qualifies anchors the night, and later segments are chained on until a gap ends it. The result
 * holds the total minutes and the wake count, and flags whether wake placement can be trusted. All
 * state is local to each call.
 */
package com.briteto.babylog.cloud.records

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.model.text
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlin.math.roundToInt

object NightSleepStats {
    /**
     * The longest gap in minutes that can still join two segments, and also the look-ahead span
     * used when choosing the anchor.
     */
    private const val MAX_EXTENSION_MINUTES = 180L
    /**
     * A gap at least this long ends the night once the sleep has reached the early-morning
     * boundary.
     */
    private const val STALE_CONTINUATION_MINUTES = 90L

    // The given wall-clock hour of the day in the zone.
    private fun sessionTime(zoneId: ZoneId, date: LocalDate, hour: Int): Instant {
        // Resolved from the local date and time, so on a daylight-saving change day the
        // wall-clock hour is kept.
        return date.atTime(hour, 0).atZone(zoneId).toInstant()
    }

    /**
     * The result is cut to whole minutes and is negative when end comes before start.
     */
    private fun sessionMinutes(start: Instant, end: Instant): Int {
        return Duration.between(start, end).toMinutes().toInt()
    }

    /**
     * Overlapping segments give a gap of 0 rather than a negative value.
     */
    private fun sessionGap(previousEnd: Instant, nextStart: Instant): Int {
        return sessionMinutes(previousEnd, nextStart).coerceAtLeast(0)
    }

    fun session(
        day: LocalDate,
        events: List<CloudEvent>,
        now: Instant,
        zone: ZoneId,
        birth: LocalDate?
    ): NightStats? {
        // The 19:00, 21:00 and 23:00 times are the anchoring thresholds used below.
        val startWindow = sessionTime(zone, day, 18)
        val start7pm = sessionTime(zone, day, 19)
        val midnight = sessionTime(zone, day, 23)
        val firstWakeWindow = sessionTime(zone, day, 21)
        val nextDay = day.plusDays(1)
        val endWindow = sessionTime(zone, nextDay, 10)
        // Babies younger than 56 days need a shorter first stretch to start the night.
        val thresholdMinutes:Int = if (birth == null || ChronoUnit.DAYS.between(birth, now.atZone(zone).toLocalDate()) >= 56L)
            90
        else
            75

        // Only non-deleted sleep events are used; sleep_start falls back to the event timestamp.
        val segments = events
            .filter { !it.deleted && it.type == "sleep" }
            .mapNotNull { event ->
                val start: Instant = event.data.text("sleep_start")?.let { parseCloudInstant(it) } ?: event.timestamp
                // An open sleep counts up to now while the night window is still running.
                val end: Instant? = event.data.text("sleep_end")?.let { parseCloudInstant(it) }
                    ?: if (now > start && now in startWindow..endWindow) now else null
                // Events with no end, with an end not after the start, or lying wholly outside the
                // window are dropped.
                if (end == null || end <= start || end <= startWindow || start >= endWindow) {
                    return@mapNotNull null
                }
                val durationMinutes = sessionMinutes(start, end)
                if (durationMinutes <= 0) {
                    return@mapNotNull null
                }
                // An integer actual_duration_min replaces the elapsed time and is clamped to
                // 1..elapsed, so it can only shrink the segment.
                val actualMinutes = (event.data["actual_duration_min"] as? JsonPrimitive)?.intOrNull ?: durationMinutes
                val normalizedActualMinutes:Int = actualMinutes.coerceIn(1, durationMinutes)
                val clippedEnd: Instant = minOf(end, endWindow)
                val clippedMinutes = sessionMinutes(start, clippedEnd)
                // Example: 120 elapsed minutes, 90 actual, clipped to 60 by the 10:00 cutoff,
                // gives 60 * 90 / 120 = 45 attributed minutes.
                val attributedMinutes: Int =
                    ((clippedMinutes.toDouble() * normalizedActualMinutes / durationMinutes).roundToInt()).coerceAtMost(clippedMinutes)
                if (attributedMinutes <= 0) return@mapNotNull null
                // The flag is set when the actual time is shorter than the elapsed time, so some
                // awake time falls inside the segment at an unknown point.
                NightSegment(
                    start,
                    clippedEnd,
                    attributedMinutes,
                    normalizedActualMinutes < durationMinutes
                )
            }
            .sortedBy { it.start }
            // Segments separated by at most 5 minutes are merged.
            .fold(mutableListOf<NightSegment>()) { segments, segment ->
                val previous = segments.lastOrNull()
                // Sorting by start lets each segment be compared only with the last kept one.
                if (previous != null && sessionGap(previous.end, segment.start) <= 5) {
                    val mergedEnd = maxOf(previous.end, segment.end)
                    // Minutes are capped at the merged span, so overlaps are not counted twice;
                    // for example, 40 and 30 minutes over a 60-minute span give 60.
                    segments[segments.lastIndex] = NightSegment(
                        previous.start,
                        mergedEnd,
                        minOf(
                            sessionMinutes(previous.start, mergedEnd),
                            previous.minutes + segment.minutes
                        ),
                        previous.unlocatedInterruption || segment.unlocatedInterruption
                    )
                } else {
                    segments += segment
                }
                segments
            }

        // The night starts at the first evening segment that is long enough on its own
        // or together with the sleep in the following three hours.
        val anchorIndex = segments.indices.firstOrNull { index ->
            val segment = segments[index]
            (segment.start >= start7pm || (segment.start >= startWindow && segment.end >= midnight)) &&
                (
                    segment.minutes >= 60 || (
                        segment.start >= firstWakeWindow &&
                            segment.minutes >= 30
                    ) || run {
                        // Each segment starting within three hours adds its attributed minutes,
                        // prorated by how much of it falls inside that span, and the total must
                        // reach 90 (or 75).
                        val firstWakeEnd = segment.start.plusSeconds(MAX_EXTENSION_MINUTES * 60)
                        segments.drop(index).filter { it.start < firstWakeEnd }.sumOf { candidate ->
                            val overlapStart = maxOf(segment.start, candidate.start)
                            val overlapEnd = minOf(firstWakeEnd, candidate.end)
                            (sessionMinutes(overlapStart, overlapEnd).coerceAtLeast(0).toDouble() *
                                candidate.minutes / sessionMinutes(candidate.start, candidate.end)).roundToInt()
                        } >= thresholdMinutes
                    }
                )
        } ?: return null

        // Segments before the anchor are left out of the night.
        val closedSegments = mutableListOf(segments[anchorIndex])
        val morningBoundary = sessionTime(zone, nextDay, 5)
        for (index in (anchorIndex + 1) until segments.size) {
            val candidate = segments[index]
            val previous = closedSegments.last()
            val gapMinutes = sessionGap(previous.end, candidate.start)
            // Example: with a 95-minute gap, the chain stops if the last segment ended at or after
            // 05:00 or the next one starts at or after 06:30.
            if (gapMinutes > MAX_EXTENSION_MINUTES ||
                (
                    gapMinutes >= STALE_CONTINUATION_MINUTES && (
                        previous.end >= morningBoundary ||
                            candidate.start >= morningBoundary.plusSeconds(STALE_CONTINUATION_MINUTES * 60)
                        )
                    )
            ) {
                break
            }
            closedSegments += candidate
        }

        // Wake placement is unreliable if any segment hides awake time or a non-deleted feeding
        // falls strictly inside a segment.
        val interruptionLocationIsReliable = !closedSegments.any { it.unlocatedInterruption } &&
            !events.any { event ->
                !event.deleted && event.type == "feeding" &&
                    closedSegments.any { segment -> event.timestamp > segment.start && event.timestamp < segment.end }
            }
        // Wakes count the gaps of 10 minutes or more between chained segments, and the night is
        // finalized once now reaches 10:00 the next day.
        return NightStats(
            date = day,
            segments = closedSegments,
            minutes = closedSegments.sumOf { it.minutes },
            wakes = closedSegments.zipWithNext().count { (earlier, later) ->
                sessionGap(earlier.end, later.start) >= 10
            },
            reliableWakes = interruptionLocationIsReliable,
            finalized = now >= endWindow
        )
    }
}
