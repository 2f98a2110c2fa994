/*
 * Finishes a nursing timer as a breast-milk feeding draft and later checks whether a stored event
 * is exactly that saved timer. prepareCompletedNursingTimer fixes an end instant, pauses the timer
 * there, enforces the duration limits and builds the draft data with milkPatch. matchesData
 * compares type, start, side seconds and rounded minutes against event data. isSavedBy and
 * completeNursingTimerSave both build on it, the latter clearing the stored timer only after a
 * matching local save.
 */
package com.briteto.babylog.cloud.records

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.model.obj
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.model.text

import java.time.Duration
import java.time.Instant

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * An existing event keeps its id; a new feeding started from a timer reuses timer.eventId, which
 * completeNursingTimerSave requires before it will clear the timer.
 */
fun recordEditorEventId(
    type: String,
    original: CloudEvent?,
    timer: NursingTimerState?,
    independentId: String,
): String = original?.id
    ?: if (type == "feeding" && timer != null) timer.eventId else independentId

fun prepareCompletedNursingTimer(timer: NursingTimerState, now: Instant): CompletedNursingTimer {
    // A running timer ends at least 1 ms after both runningSince and startedAt, so a clock behind
    // runningSince still gives a positive segment: runningSince 10:00:00.000 with now 09:59:59
    // ends at 10:00:00.001.
    val end = if (timer.runningSince != null) {
        maxOf(
            now,
            timer.runningSince.plusMillis(1),
            timer.startedAt.plusMillis(1),
        )
    } else {
        now
    }
    val snapshot = if (timer.runningSince != null) timer.snapshot(end) else timer
    val effectiveEnd = snapshot.effectiveEnd(end)
    // A paused snapshot is kept as is; an unpaused one is paused at its effective end.
    val completed = if (snapshot.pausedAt == null) snapshot.copy(pausedAt = effectiveEnd) else snapshot
    // A failed require throws IllegalArgumentException carrying the message.
    require(completed.totalSeconds > 0 && effectiveEnd > completed.startedAt) {
        "请先开始亲喂计时"
    }
    // 1440 minutes is 24 hours; a zero-minute rounding also fails here.
    require(completed.roundedMinutes in 1..1440) {
        "亲喂时长超过24小时，请取消本次计时后手动补记"
    }
    val data = milkPatch(
        base = buildJsonObject { },
        feedType = "breast",
        amount = "",
        minutes = "",
        timer = completed,
        now = end,
    )
    val draft = CoreEventDraft(
        type = "feeding",
        timestamp = completed.startedAt,
        data = data,
    )
    // Builds the event once with placeholder ids; the result itself is discarded.
    draft.event(
        "00000000-0000-0000-0000-000000000001",
        "00000000-0000-0000-0000-000000000002",
        end,
        null,
        completed.eventId,
    )
    return CompletedNursingTimer(
        paused = completed,
        draft = draft,
    )
}

private fun NursingTimerState.matchesData(
    type: String,
    timestamp: Instant,
    data: JsonObject,
): Boolean {
    // Only a stopped timer with positive seconds can match a feeding event.
    if (type != "feeding" || runningSince != null || totalSeconds <= 0) return false
    // The event timestamp may differ from startedAt by up to 1,000 ns, but started_at in the data
    // must match exactly.
    if (Duration.between(timestamp, startedAt).abs() > Duration.ofNanos(1_000L)) return false
    if (text(data, "feed_type") != "breast" || text(data, "feeding_kind") != "milk") return false
    // A started_at that is missing or fails to parse gives false instead of throwing.
    val savedStart = runCatching { text(data, "started_at")?.let(::parseCloudInstant) }.getOrNull() ?: return false
    if (savedStart != startedAt || text(data, "ended_at") == null) return false
    if ((data["duration_min"] as? JsonPrimitive)?.intOrNull != roundedMinutes) return false
    val details = data.obj("nursing_details") ?: return false
    // Side seconds are compared as doubles, and last_side must equal the lowercased enum name of
    // lastSide.
    return listOf(
        "left_seconds" to leftSeconds,
        "right_seconds" to rightSeconds,
        "unspecified_seconds" to unspecifiedSeconds,
    ).all { (key, seconds) -> (details[key] as? JsonPrimitive)?.doubleOrNull == seconds } &&
        text(details, "last_side") == lastSide?.name?.lowercase()
}

/**
 * Also requires the same event id, the scope's baby, and the scope's user in the raw
 * recorded_by_user_id field.
 */
fun NursingTimerState.isSavedBy(
    event: CloudEvent,
    scope: NursingTimerScope,
): Boolean = event.id == eventId &&
    event.babyId == scope.babyId &&
    text(event.raw, "recorded_by_user_id") == scope.userId &&
    matchesData(event.type, event.timestamp, event.data)

fun completeNursingTimerSave(
    acceptedLocally: Boolean,
    draft: CoreEventDraft,
    eventId: String,
    original: CloudEvent?,
    target: NursingTimerSaveTarget?,
    store: NursingTimerStorage,
    currentScope: () -> NursingTimerScope?,
): Boolean {
    // Edits of an existing event, rejected saves, a different event id, or data that no longer
    // matches the timer leave the store untouched.
    if (!acceptedLocally || original != null || target == null ||
        eventId != target.timer.eventId ||
        !target.timer.matchesData(draft.type, draft.timestamp, draft.data)
    ) return false
    // The lambda lets the store confirm that the current scope is still the target's before
    // clearing; its result is returned.
    return store.clearIfUnchanged(target) { currentScope() == target.scope }
}
