/*
 * Derives module settings from a baby's raw JSON row together with the caller's role. The enabled
 * modules, diaper scope and revision are computed once when the object is built. The raw and
 * unknown type lists are recomputed on each access.
 */
package com.briteto.babylog.cloud.settings

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.ui.HomeTrackingPolicy
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

data class RecordModuleSettings(val baby: CloudBaby, val role: String) {
    val enabled = HomeTrackingPolicy.enabled(baby.raw)
    /**
     * A missing field counts as "all".
     */
    val diaperScope = baby.raw.text("diaper_tracking_scope") ?: "all"
    val revision = baby.raw.sharedSettingsRevision()
    val canSaveShared = revision != null
    val canManage = role in setOf("owner", "admin")
    /**
     * Falls back to the policy defaults when the field is absent or not an array.
     */
    val rawTypes get() = baby.raw["tracking_event_types"] as? JsonArray
        ?: JsonArray(HomeTrackingPolicy.defaults.map(::JsonPrimitive))
    /**
     * Keeps non-strings and any entry whose scope is not a module key, so save can write them back
     * untouched.
     */
    val unknownTypes get() = rawTypes.filterNot { item ->
        val primitive = item as? JsonPrimitive
        val value = primitive?.takeIf(JsonPrimitive::isString)?.content
        val scope = value?.let(HomeTrackingPolicy::scope)
        scope in recordModuleLabels
    }

    override fun toString() = "RecordModuleSettings(contents=redacted)"
}
