/*
 * Tracks one nursing session as seconds banked per side (left, right, unspecified) plus at most
 * one open segment that started at runningSince on the current side. snapshot closes the open
 * segment into the matching total and pauses the timer, and resume snapshots before it reopens a
 * segment, so time is credited to the side that was active. adjustStart moves the start earlier
 * or, only before anything has been banked, later. json and decode round-trip the full state,
 * while details gives a smaller summary with lowercase side names.
 */
package com.briteto.babylog.cloud.records

import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

data class NursingTimerState(
    val eventId: String = UUID.randomUUID().toString(),
    val startedAt: Instant,
    val runningSince: Instant? = null,
    val side: NursingSide = NursingSide.UNSPECIFIED,
    val leftSeconds: Double = 0.0,
    val rightSeconds: Double = 0.0,
    val unspecifiedSeconds: Double = 0.0,
    val lastSide: NursingSide? = null,
    val pausedAt: Instant? = null,
) {
    fun snapshot(now: Instant): NursingTimerState {
        // Elapsed time is whole milliseconds turned into seconds and clamped at zero, so a clock
        // that went backwards adds nothing; for example, 90,500 ms running on LEFT adds 90.5 to
        // leftSeconds.
        val elapsed = runningSince?.let {
            Duration.between(it, now).toMillis().coerceAtLeast(0) / 1000.0
        } ?: 0.0
        return copy(
            runningSince = null,
            leftSeconds = leftSeconds + if (side == NursingSide.LEFT) elapsed else 0.0,
            rightSeconds = rightSeconds + if (side == NursingSide.RIGHT) elapsed else 0.0,
            unspecifiedSeconds = unspecifiedSeconds + if (side == NursingSide.UNSPECIFIED) elapsed else 0.0,
            lastSide = if (elapsed > 0.0) side.takeIf { it != NursingSide.UNSPECIFIED } else lastSide,
            pausedAt = if (runningSince != null) now else pausedAt,
        )
    }

    /**
     * Snapshotting first credits the segment so far to the old side before the side changes.
     */
    fun resume(now: Instant, selected: NursingSide = side): NursingTimerState =
        snapshot(now).copy(runningSince = now, side = selected, pausedAt = null)

    /**
     * Holds only while the first segment is still open from the start and nothing has been banked.
     */
    internal val canMoveStartLater: Boolean
        get() = runningSince == startedAt && totalSeconds == 0.0

    internal fun adjustStart(start: Instant, now: Instant): NursingTimerState {
        require(!start.isAfter(now)) { "开始时间不能晚于现在" }
        require(!start.isBefore(now.minus(Duration.ofHours(24)))) { "请选择过去24小时内的开始时间" }
        require(!startedAt.isAfter(now)) { "请检查手机日期和时间后重试" }
        require(runningSince?.isAfter(now) != true) { "请检查手机日期和时间后重试" }
        require(pausedAt?.isAfter(now) != true) { "请检查手机日期和时间后重试" }
        if (start == startedAt) return this
        if (start < startedAt) {
            // An earlier start credits the gap to unspecified time; moving the start 10 minutes
            // earlier adds 600.0 to unspecifiedSeconds.
            val extra = Duration.between(start, startedAt).toMillis() / 1000.0
            return copy(
                startedAt = start,
                unspecifiedSeconds = unspecifiedSeconds + extra,
            )
        }
        require(canMoveStartLater) { "这次计时已有累计记录，无法安全缩短。请把开始时间往前调。" }
        require(start < now) { "开始时间必须早于现在" }
        // runningSince moves together with startedAt so that the open segment is measured from the
        // new start.
        return copy(startedAt = start, runningSince = start)
    }

    fun effectiveEnd(now: Instant): Instant =
        if (runningSince == null) pausedAt ?: now else now

    val totalSeconds: Double
        get() = leftSeconds + rightSeconds + unspecifiedSeconds

    val roundedMinutes: Int
        get() = (totalSeconds / 60.0).roundToInt().coerceAtLeast(1)

    fun details(): JsonObject = buildJsonObject {
        put("left_seconds", leftSeconds)
        put("right_seconds", rightSeconds)
        put("unspecified_seconds", unspecifiedSeconds)
        put("last_side", lastSide?.name?.lowercase())
    }

    fun json(): JsonObject = buildJsonObject {
        put("event_id", eventId)
        put("started_at", startedAt.toString())
        put("running_since", runningSince?.toString())
        // Side names stay uppercase here so that decode can read them back with valueOf.
        put("side", side.name)
        put("last_side", lastSide?.name)
        put("paused_at", pausedAt?.toString())
        put("left", leftSeconds)
        put("right", rightSeconds)
        put("unspecified", unspecifiedSeconds)
    }

    companion object {
        private fun JsonObject.string(name: String): String? = this[name]?.jsonPrimitive?.contentOrNull

        // Accepts at most one week of seconds per side.
        private fun JsonObject.seconds(name: String): Double =
            requireNotNull(this[name]?.jsonPrimitive?.doubleOrNull).also {
                require(it.isFinite() && it >= 0.0 && it <= 7 * 24 * 60 * 60.0)
            }

        /**
         * Throws if event_id is not a UUID, if side or last_side is not an enum name, or if any
         * seconds field is missing or out of range; the UUID is re-serialized to canonical form.
         */
        fun decode(raw: JsonObject): NursingTimerState = NursingTimerState(
            eventId = UUID.fromString(requireNotNull(raw.string("event_id"))).toString(),
            startedAt = Instant.parse(raw.string("started_at")),
            runningSince = raw.string("running_since")?.let(Instant::parse),
            side = NursingSide.valueOf(requireNotNull(raw.string("side"))),
            leftSeconds = raw.seconds("left"),
            rightSeconds = raw.seconds("right"),
            unspecifiedSeconds = raw.seconds("unspecified"),
            lastSide = raw.string("last_side")?.let(NursingSide::valueOf),
            pausedAt = raw.string("paused_at")?.let(Instant::parse),
        )
    }
}
