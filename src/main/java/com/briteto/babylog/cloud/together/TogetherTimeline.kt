/*
 * Builds the data for a two-baby shared timeline: display labels, edit permission, and a per-day
 * presentation for both babies at once or for one baby. The two-baby path projects each baby's
 * events onto the day and groups the timed ones. It then merges matching diaper or milk/water
 * feeding records that share a record group into single combined entries, and drops their
 * standalone groups. The single-baby path filters by category, groups the timed events and, when
 * the data is complete, adds a day summary from the stats calculator. Every function is pure and
 * keeps no shared state.
 */
package com.briteto.babylog.cloud.together

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.feedingKind
import com.briteto.babylog.cloud.model.hasKnownRecordDate
import com.briteto.babylog.cloud.model.parseCloudBirthDate
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.records.BasicStatsCalculator
import com.briteto.babylog.cloud.ui.TimelineFilter
import com.briteto.babylog.cloud.ui.daySummary
import com.briteto.babylog.cloud.ui.projectDayTimeline
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Maps each baby id to a label. When names are hidden or blank, a fixed label for that position is
 * used. Matching trimmed names get a 1 or 2 suffix so they stay apart: "Mia" and " Mia " become
 * two distinct labels. If both babies share an id, only the second entry survives in the map.
 */
fun togetherBabyDisplayNames(
    firstBaby: CloudBaby,
    secondBaby: CloudBaby,
    hideBabyName: Boolean = false,
): Map<String, String> {
    if (hideBabyName) {
        return mapOf(
            firstBaby.id to "\u8001\u5927",
            secondBaby.id to "\u8001\u4e8c",
        )
    }

    val firstName = firstBaby.name.trim().ifEmpty { "\u8001\u5927" }
    val secondName = secondBaby.name.trim().ifEmpty { "\u8001\u4e8c" }
    return if (firstName == secondName) {
        mapOf(
            firstBaby.id to "$firstName\uff081\uff09",
            secondBaby.id to "$secondName\uff082\uff09",
        )
    } else {
        mapOf(firstBaby.id to firstName, secondBaby.id to secondName)
    }
}

/**
 * Deleted or non-editable events are refused for every role. Owner and admin may edit any other
 * event. A caregiver may edit only events whose raw recorded_by_user_id equals the current user.
 * Unknown roles are refused.
 */
fun canEditTogetherEvent(role: String, currentUserId: String, event: CloudEvent): Boolean {
    if (event.deleted || !event.editable) return false
    return when (role) {
        "owner", "admin" -> true
        "caregiver" -> text(event.raw, "recorded_by_user_id") == currentUserId
        else -> false
    }
}

/**
 * A null result means the event can never be combined: it is deleted, has no known record date, or
 * is some other type. Two twin records may pair only when this returns the same non-null kind for
 * both.
 */
fun togetherCombinedGroupKind(event: CloudEvent): String? {
    if (event.deleted || !event.hasKnownRecordDate()) return null
    return when {
        event.type == "diaper" -> "diaper"
        // A feeding whose kind is neither milk nor water returns null.
        event.type == "feeding" -> feedingKind(event.data).takeIf { it in setOf("milk", "water") }
        else -> null
    }
}

fun isEligibleTogetherCombinedEvent(event: CloudEvent): Boolean =
    togetherCombinedGroupKind(event) != null

internal fun buildTogetherAllDayPresentation(
    firstBabyId: String,
    secondBabyId: String,
    firstEvents: List<CloudEvent>,
    secondEvents: List<CloudEvent>,
    day: LocalDate,
    zone: ZoneId,
    now: Instant,
): TogetherAllDayPresentation {
    // Each list is narrowed to its own baby id, so a mixed input list cannot put one baby's events
    // on the other side.
    val babyOneEvents = firstEvents.filter { it.babyId == firstBabyId }
    val babyTwoEvents = secondEvents.filter { it.babyId == secondBabyId }
    val babyOneProjection = projectDayTimeline(babyOneEvents, day, zone, now)
    val babyTwoProjection = projectDayTimeline(babyTwoEvents, day, zone, now)
    // Keeps one entry per event id, so the grouping and pairing below see each event at most once.
    val babyOneTimedEvents = babyOneProjection.timed.map { it.event }.distinctBy { it.id }
    val babyTwoTimedEvents = babyTwoProjection.timed.map { it.event }.distinctBy { it.id }
    val babyOneGroups = com.briteto.babylog.cloud.ui.timelineGroups(
        babyOneTimedEvents,
        day,
        zone,
        nestSleep = true,
    )
    val babyTwoGroups = com.briteto.babylog.cloud.ui.timelineGroups(
        babyTwoTimedEvents,
        day,
        zone,
        nestSleep = true,
    )

    // Only standalone groups (one event, nothing nested) may be merged. An event inside a
    // multi-event or nested sleep group stays in that group.
    val babyOnePlainEventIds = babyOneGroups
        .filter { it.events.size == 1 && it.nested.isEmpty() }
        .map { it.first.id }
        .toSet()
    val babyTwoPlainEventIds = babyTwoGroups
        .filter { it.events.size == 1 && it.nested.isEmpty() }
        .map { it.first.id }
        .toSet()

    // Records shared by both babies (same recordGroupId, same kind) are shown as one combined entry.
    val combineCandidates = (babyOneTimedEvents + babyTwoTimedEvents +
        babyOneProjection.dateOnly + babyTwoProjection.dateOnly)
        .filter { it.recordGroupId != null }
        .groupBy { requireNotNull(it.recordGroupId) }
    val combinedPairs = mutableListOf<TogetherCombinedPair>()
    val combinedEventIds = mutableSetOf<String>()
    // A record group becomes a pair only if it holds exactly two events, one per baby, both
    // standalone, with equal kinds. A diaper paired with a milk feeding is skipped, and so is a
    // group of three.
    combineCandidates.forEach { (recordGroupId, events) ->
        if (events.size != 2) return@forEach
        // singleOrNull gives null when both events belong to the same baby, which rejects the
        // group.
        val babyOneEvent = events.singleOrNull { it.babyId == firstBabyId }
        val babyTwoEvent = events.singleOrNull { it.babyId == secondBabyId }
        if (
            babyOneEvent == null ||
            babyTwoEvent == null ||
            babyOneEvent.id !in babyOnePlainEventIds ||
            babyTwoEvent.id !in babyTwoPlainEventIds
        ) {
            return@forEach
        }
        val babyOneKind = togetherCombinedGroupKind(babyOneEvent) ?: return@forEach
        val babyTwoKind = togetherCombinedGroupKind(babyTwoEvent) ?: return@forEach
        if (babyOneKind != babyTwoKind) return@forEach
        combinedPairs += TogetherCombinedPair(recordGroupId, babyOneEvent, babyTwoEvent)
        // These ids drive the removal of each baby's own standalone group below, so a paired event
        // is not shown twice.
        combinedEventIds += babyOneEvent.id
        combinedEventIds += babyTwoEvent.id
    }

    // Uses the same standalone test as the plain-id sets, so only groups whose sole event was
    // paired are dropped.
    val filteredBabyOneGroups = babyOneGroups.filterNot {
        it.events.size == 1 && it.nested.isEmpty() && it.first.id in combinedEventIds
    }
    val filteredBabyTwoGroups = babyTwoGroups.filterNot {
        it.events.size == 1 && it.nested.isEmpty() && it.first.id in combinedEventIds
    }

    // Pairs and the remaining groups are merged into one list. It is sorted by timestamp, then
    // order rank, then tie-breaker id, so items with equal times keep a fixed order.
    val items = buildList {
        combinedPairs.forEach { add(TogetherTimelineAllItem.CombinedPair(it)) }
        filteredBabyOneGroups.forEach {
            add(TogetherTimelineAllItem.BabyGroup(firstBabyId, 0, it))
        }
        filteredBabyTwoGroups.forEach {
            add(TogetherTimelineAllItem.BabyGroup(secondBabyId, 1, it))
        }
    }.sortedWith(
        compareBy<TogetherTimelineAllItem>(
            { it.sortTimestamp },
            { it.orderRank },
            { it.tieBreakerId },
        ),
    )

    // Date-only events are listed per baby, first baby first, and are never merged.
    // excludesUnknownDates is true if either projection excluded any.
    return TogetherAllDayPresentation(
        day = day,
        dateOnly = babyOneProjection.dateOnly.map {
            TogetherDateOnlyItem(firstBabyId, it)
        } + babyTwoProjection.dateOnly.map {
            TogetherDateOnlyItem(secondBabyId, it)
        },
        items = items,
        excludesUnknownDates = babyOneProjection.excludesUnknownDates ||
            babyTwoProjection.excludesUnknownDates,
    )
}

internal fun buildTogetherSingleDayPresentation(
    babyId: String,
    baby: CloudBaby?,
    events: List<CloudEvent>,
    complete: Boolean,
    categoryFilter: TimelineFilter,
    day: LocalDate,
    zone: ZoneId,
    now: Instant,
): TogetherSingleDayPresentation {
    // Stats use this list, which is not narrowed by category, so the summary covers every category
    // whatever filter is chosen.
    val babyEvents = events.filter { it.babyId == babyId && !it.deleted }
    val filteredEvents = babyEvents.filter { categoryFilter.includes(it) }
    val projection = projectDayTimeline(filteredEvents, day, zone, now)
    // Sleep nesting applies only under the ALL filter. Groups are ordered by their first event's
    // timestamp.
    val timelineGroups = com.briteto.babylog.cloud.ui.timelineGroups(
        projection.timed.map { it.event },
        day,
        zone,
        nestSleep = categoryFilter == TimelineFilter.ALL,
    ).sortedWith(compareBy { it.first.timestamp })
    // A summary is built only for complete data. A failed birth-date parse just leaves the birth
    // date null, and any failure in the calculation yields no summary rather than an exception.
    val summary = if (complete) {
        runCatching {
            val birthDate = baby?.let {
                runCatching { parseCloudBirthDate(it.birthDate, zone) }.getOrNull()
            }
            // Anchoring a one-day period at local noon on the day lets the result hold that day.
            // The first entry with a matching date is used, and no match gives null.
            val dayReferenceInstant = day.atTime(12, 0).atZone(zone).toInstant()
            BasicStatsCalculator.calculate(
                babyId = babyId,
                events = babyEvents,
                periodDays = 1,
                now = dayReferenceInstant,
                zone = zone,
                birthDate = birthDate,
                poopOnly = baby?.diaperScope == "poop_only",
            )
        }.getOrNull()?.days?.firstOrNull { it.date == day }?.let { daySummary(it) }
    } else {
        null
    }
    return TogetherSingleDayPresentation(
        babyId = babyId,
        day = day,
        filteredEvents = filteredEvents,
        projection = projection,
        groups = timelineGroups,
        summaryText = summary,
    )
}
