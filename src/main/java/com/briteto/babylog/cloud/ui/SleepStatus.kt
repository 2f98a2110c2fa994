package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.CloudEvent
import java.time.Duration
import java.time.Instant

/** Sleep and awake-time signals. */
data class SleepStatus(
    val ongoing: CloudEvent?,
    val asleepSince: Instant?,
    val lastWake: Instant?,
    val todayMinutes: Int,
) {
    /** Asleep for more than 16 hours — a suspiciously long stretch suggests a forgotten wake. */
    fun possiblyForgotten(now: Instant): Boolean {
        // Not asleep means it is never flagged.
        val asleep = asleepSince ?: return false
        // Strictly greater, so exactly 16 hours is still false.
        return Duration.between(asleep, now) > Duration.ofHours(16)
    }
}
