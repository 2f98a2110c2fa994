/*
 * Holds one baby's events for a single day and zone with load, error and truncation flags, and
 * checks whether that data matches a requested day and zone.
 */
package com.briteto.babylog.cloud.together

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import java.time.LocalDate
import java.time.ZoneId

data class TogetherBabyDayState(
    val babyId: String,
    val day: LocalDate? = null,
    val zoneId: String? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val events: List<CloudEvent> = emptyList(),
    val truncated: Boolean = false,
    val role: String = "unknown",
    val baby: CloudBaby? = null,
    val revision: Long = 0L,
) {
    /**
     * True only when day and zone id match, no error is set, loading has finished and revision is
     * above zero.
     */
    fun isLoadedFor(expectedDay: LocalDate, expectedZone: ZoneId): Boolean =
        day == expectedDay && zoneId == expectedZone.id && error == null && !loading && revision > 0L
    /**
     * Also requires that the events were not truncated.
     */
    fun isCompleteFor(expectedDay: LocalDate, expectedZone: ZoneId): Boolean =
        isLoadedFor(expectedDay, expectedZone) && !truncated

    /**
     * Leaves out babyId, events, role and baby.
     */
    override fun toString(): String =
        "TogetherBabyDayState(day=$day, loading=$loading, hasError=${error != null}, revision=$revision, contents=redacted)"
}
