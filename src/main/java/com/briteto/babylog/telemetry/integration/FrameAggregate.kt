package com.briteto.babylog.telemetry.integration

/**
 * Counts up to 120 frame durations in nanoseconds. A frame counts as slow when it exceeds the
 * budget frameBudget derives from the refresh rate, and as frozen when it exceeds 700 ms.
 */
internal class FrameAggregate(refreshRate: Float) {
    private val budget = frameBudget(refreshRate)
    var total: Int = 0
        private set
    var slow: Int = 0
        private set
    var frozen: Int = 0
        private set

    fun add(durationNanos: Long, currentRefreshRate: Float? = null) {
        // Negative durations are ignored, and once 120 frames are counted every later call changes
        // nothing.
        if (durationNanos < 0 || total >= 120) return
        total += 1
        // A refresh rate passed with the call replaces the budget fixed at construction for this
        // frame only.
        val target = currentRefreshRate?.let(::frameBudget) ?: budget
        if (durationNanos > target) slow += 1
        if (durationNanos > 700_000_000L) frozen += 1
    }
}
