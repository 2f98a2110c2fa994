/*
 * Holds a family subscription tier and status decoded from a JSON row, and derives the Plus flag
 * and a display label.
 */
package com.briteto.babylog.cloud.family

import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.model.text
import java.time.Instant
import kotlinx.serialization.json.JsonObject

data class FamilyEntitlement(val tier: String, val status: String, val currentPeriodEnd: Instant? = null) {
    /**
     * For example, tier plus with status expired is not Plus.
     */
    val isPlus: Boolean get() = tier == "plus" && status in setOf("active", "grace_period")
    /**
     * Order matters: Plus wins first, then an unknown status, then the free tier.
     */
    val label: String get() = when {
        isPlus -> "Plus（本版本提供首发免费功能）"
        status == "unknown" -> "权益暂无法确认"
        tier == "free" -> "免费账号"
        else -> "Plus 当前未生效"
    }
    companion object {
        val unknown = FamilyEntitlement("unknown", "unknown")
        /**
         * A missing tier or status throws; a missing currentPeriodEnd stays null.
         */
        fun decode(row: JsonObject) = FamilyEntitlement(
            requireNotNull(row.text("tier")), requireNotNull(row.text("status")),
            row.text("currentPeriodEnd")?.let(::parseCloudInstant),
        )
    }
}
