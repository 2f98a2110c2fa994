/*
 * Holds a user's supplement plans, their period records and the user's role. current hides plans
 * marked deleted. currentBoundary finds the period linked to a plan and flagged current, and
 * returns when it took effect.
 */
package com.briteto.babylog.cloud.supplements

import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.model.text
import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

data class SupplementMetadata(
    val plans: List<SupplementPlan>,
    val periods: List<JsonObject>,
    val role: String,
    val hasClockSkew: Boolean = false,
) {
    val current: List<SupplementPlan> get() = plans.filterNot { it.deleted }
    /**
     * Only the owner and admin roles can manage plans.
     */
    val canManage: Boolean get() = role in setOf("owner", "admin")

    fun currentBoundary(id: String): Instant? {
        // An id that canonicalId cannot handle yields null instead of an exception.
        val canonical = runCatching { canonicalId(id) }.getOrNull() ?: return null
        // Only an unambiguous current period yields a boundary
        return periods.singleOrNull {
            // Zero matches or two or more matches both give null.
            it.linkedSupplementPlanId() == canonical &&
                (it["is_current"] as? JsonPrimitive)?.booleanOrNull == true
        }
            ?.text("effective_from")
            ?.let(::parseCloudInstant)
    }
}
