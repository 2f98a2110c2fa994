/*
 * Turns a day's cloud events into timeline groups. timelineGroups drops deleted and undated
 * records and duplicate ids, then lets each sleep record claim the same baby's other events within
 * its span as nested groups, built by a recursive call that does no sleep nesting. The events left
 * at top level are chained into milk sessions by milkSessions. A session of two or more events
 * appears once, at its first event's place, and its other members are dropped.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.feedingKind
import com.briteto.babylog.cloud.model.hasKnownRecordDate
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.model.text
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId

/**
 * Sorts milk feedings by timestamp and then id, and adds each one to the last session when it is
 * the same baby and at most one hour after that session's latest event. Feedings at 8:00, 8:50 and
 * 9:40 therefore form one session, even though 9:40 is 100 minutes after the first; a feeding for
 * another baby in between starts a new session.
 */
internal fun milkSessions(events: List<CloudEvent>): List<List<CloudEvent>> {
    val sessions = mutableListOf<MutableList<CloudEvent>>()
    events.filter { it.type == "feeding" && feedingKind(it.data) == "milk" }
        .sortedWith(compareBy(CloudEvent::timestamp, CloudEvent::id))
        .forEach { event ->
            val current = sessions.lastOrNull()
            if (current != null &&
                current.last().babyId == event.babyId &&
                Duration.between(current.last().timestamp, event.timestamp) <= Duration.ofHours(1)
            ) {
                current += event
            } else {
                sessions += mutableListOf(event)
            }
        }
    return sessions
}

internal fun timelineGroups(
    events: List<CloudEvent>,
    day: LocalDate,
    zone: ZoneId,
    nestSleep: Boolean = true,
): List<TimelineGroup> {
    val records = events.filter { !it.deleted && it.hasKnownRecordDate() }.distinctBy { it.id }
    val milkSessions = milkSessions(records)
    // Maps every milk event id, singletons included, to the timestamp of its session's first
    // event.
    val sessionStarts = milkSessions.flatMap { session -> session.map { it.id to session.first().timestamp } }.toMap()
    val nestedIds = mutableSetOf<String>()
    val sleepNested = linkedMapOf<String, List<TimelineGroup>>()
    if (nestSleep) {
        records.filter { it.type == "sleep" }.forEach { parent ->
            val parentStart = runCatching { parseCloudInstant(parent.data.text("sleep_start") ?: return@runCatching null) }.getOrNull() ?: return@forEach
            val parentEnd = parent.data.text("sleep_end")?.let { raw -> runCatching { parseCloudInstant(raw) }.getOrNull() }
            val parentStartDay = parentStart.atZone(zone).toLocalDate()
            val parentEndDay = parentEnd?.atZone(zone)?.toLocalDate() ?: day
            // A sleep spanning several days only collects children when it began before this day and has ended.
            if (parentStartDay != parentEndDay && (parentStartDay == day || parentEnd == null)) return@forEach
            // Other sleeps, the listed types and events already claimed by an earlier sleep are
            // excluded, so each event nests under at most one parent.
            val children = records.filter { child ->
                child.babyId == parent.babyId &&
                    child.type !in setOf("sleep", "measurement", "vaccine", "milestone") &&
                    child.id !in nestedIds &&
                    child.timestamp >= parentStart &&
                    (parentEnd == null || child.timestamp <= parentEnd) &&
                    // Milk sessions that began before the sleep stay outside it.
                    (sessionStarts[child.id]?.let { it >= parentStart } != false)
            }
            nestedIds += children.map { it.id }
            sleepNested[parent.id] = timelineGroups(children, day, zone, nestSleep = false)
        }
    }
    // Sessions are recomputed on the remaining events, so a session cut by a sleep boundary groups
    // only its top-level part.
    val topLevel = records.filterNot { it.id in nestedIds }
    val bySessionId = milkSessions(topLevel)
        .filter { it.size > 1 }
        .associateBy(
            keySelector = { it.first().id },
            valueTransform = { it },
        )
    val groupedIds = milkSessions(topLevel)
        .filter { it.size > 1 }
        .flatten()
        .mapTo(mutableSetOf()) { it.id }
    // Keeps the order of topLevel. A session's first event yields the whole session, its other
    // members yield nothing, and each other event carries any children its sleep claimed.
    return topLevel.mapNotNull { event ->
        when {
            bySessionId.containsKey(event.id) -> TimelineGroup(bySessionId.getValue(event.id))
            groupedIds.contains(event.id) -> null
            else -> TimelineGroup(listOf(event), sleepNested[event.id].orEmpty())
        }
    }
}
