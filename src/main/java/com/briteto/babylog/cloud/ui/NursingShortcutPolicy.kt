/*
 * Decides whether the breastfeeding timer shortcut appears for a baby, and builds the key that
 * stores its dismissal for each user and baby pair. shouldShow checks its rules in a fixed order,
 * and the first rule that matches wins: an active session, the feeding switch, recent
 * breastfeeding, three recent formula or measured feedings, incomplete history, and finally age.
 * intField reads numeric event fields for these checks.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.model.feedingKind
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.model.text
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

object NursingShortcutPolicy {
    fun shouldShow(
        ageMonths: Int?,
        events: List<CloudEvent>,
        hasActiveSession: Boolean,
        feedingEnabled: Boolean,
        now: Instant,
        historyComplete: Boolean = true,
    ): Boolean {
        if (hasActiveSession) return true
        if (!feedingEnabled) return false
        val maxAge = 6
        // Only non-deleted milk feedings at or before now count, and every later rule works on
        // this same list.
        val annotatedFeedings = events.filter { event ->
            !event.deleted && event.type == "feeding" && feedingKind(event.data) == "milk" &&
                event.timestamp <= now
        }
        // A breast feeding with a positive duration that ended at most 45 days ago shows the
        // shortcut at any age. For example, one that ended 40 days ago qualifies, but one that
        // ended 46 days ago does not.
        if (annotatedFeedings.any { event ->
                val endedAt = text(event.data, "ended_at")?.let {
                    runCatching { parseCloudInstant(it) }.getOrNull()
                } ?: event.timestamp
                // A feeding with neither feed_type nor type counts as formula.
                val feedType = text(event.data, "feed_type") ?: text(event.data, "type") ?: "formula"
                feedType == "breast" &&
                    intField(event, "duration_min") > 0 &&
                    endedAt <= now &&
                    Duration.between(endedAt, now) <= Duration.ofDays(45)
            }
        ) return true
        val latest = annotatedFeedings.sortedByDescending { it.timestamp }.take(3)
        // Three recent measured or formula feedings are enough to hide the shortcut even when
        // the history is incomplete.
        if (latest.size == 3 && latest.all {
                val type = text(it.data, "feed_type") ?: text(it.data, "type")
                    ?: "formula"
                // For example, 120 ml with duration 0 counts as measured, but any positive
                // duration breaks the run.
                type == "formula" ||
                    intField(it, "amount_ml") > 0 && intField(it, "duration_min") == 0
            }
        ) {
            return false
        }
        // With fewer than three milk feedings and an incomplete history, fail safe instead of
        // exposing the shortcut.
        if (latest.size < 3 && !historyComplete) return false
        // An unknown age hides the shortcut.
        return ageMonths != null && ageMonths <= maxAge
    }

    fun dismissalKey(userId: String, babyId: String): String =
        "breastfeeding_timer_shortcut_dismissed_${canonicalId(userId)}_${canonicalId(babyId)}"

    /**
     * Only an unquoted integer is read. A quoted number, a fraction or a missing field gives 0.
     */
    private fun intField(event: CloudEvent, name: String): Int =
        ((event.data as Map<*, *>)[name] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull ?: 0
}
