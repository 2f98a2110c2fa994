/*
 * Defines the timeline filters, each with a label, care category, event type and tag, and decides
 * which events each one keeps. restored maps stored names, including retired ones, onto current
 * filters. availableFor keeps only the filters that the baby's enabled scopes allow.
 * normalizedSelection combines both, so a stored choice that is no longer offered falls back to
 * ALL.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.ui.CareCategory
import kotlinx.serialization.json.JsonObject

internal enum class TimelineFilter(
    val label: String,
    val category: CareCategory?,
    val type: String?,
    val tag: String,
) {
    ALL("全部", null, null, "timeline-filter-all"),
    FEED("喂养", CareCategory.FEED, "feeding", "timeline-filter-feeding"),
    SLEEP("睡眠", CareCategory.SLEEP, "sleep", "timeline-filter-sleep"),
    DIAPER("换尿布", CareCategory.DIAPER, "diaper", "timeline-filter-diaper"),
    MEDICATION("补剂 & 药品", CareCategory.MEDICATION, "medication", "timeline-filter-medication"),
    TEMPERATURE("体温", CareCategory.TEMPERATURE, "temperature", "timeline-filter-temperature"),
    CUSTOM("其他", CareCategory.OTHER, "custom", "timeline-filter-custom");

    fun includes(event: CloudEvent): Boolean = when (this) {
        ALL -> true
        FEED -> event.type == "feeding"
        // Matches every type outside the five typed filters, so a "vaccine" event shows only under
        // CUSTOM and ALL.
        CUSTOM -> event.type !in setOf("feeding", "sleep", "diaper", "medication", "temperature")
        else -> event.type == type
    }

    companion object {
        // Obsolete filter names map to their current filters; unknown names fall back to ALL.
        fun restored(name: String): TimelineFilter = when (name) {
            "SOLID",
            "WATER",
            -> FEED
            "SYMPTOM",
            "MEASUREMENT",
            "VACCINE",
            "MILESTONE",
            -> CUSTOM
            else -> entries.firstOrNull { it.name == name } ?: ALL
        }

        fun availableFor(rawBaby: JsonObject): List<TimelineFilter> {
            val enabled = HomeTrackingPolicy.enabled(rawBaby)
            return entries.filter { filter ->
                when (filter) {
                    ALL -> true
                    // Shown when any enabled scope lacks its own filter; for example, enabling
                    // only "milestone" still keeps CUSTOM.
                    CUSTOM -> enabled.any { it in setOf("measurement", "vaccine", "milestone", "symptom", "custom") }
                    else -> filter.type?.let(HomeTrackingPolicy::scope) in enabled
                }
            }
        }

        /**
         * For example, a stored "SYMPTOM" becomes CUSTOM, but if CUSTOM is not available the
         * selection is ALL.
         */
        fun normalizedSelection(
            name: String,
            available: List<TimelineFilter>,
        ): TimelineFilter = restored(name).takeIf { it in available } ?: ALL
    }
}
