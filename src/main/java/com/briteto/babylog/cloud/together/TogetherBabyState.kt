/*
 * Holds one baby's loaded snapshot for the shared view, from fetched events and open sleep to
 * supplement metadata, today's medications and the viewer's role and tracking settings. The
 * derived members read it: statusAt rebuilds the home status from stored events for a given
 * moment, and medication completeness counts only for the date and zone it was loaded for.
 */
package com.briteto.babylog.cloud.together

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.supplements.SupplementMetadata
import com.briteto.babylog.cloud.ui.HomeStatus
import com.briteto.babylog.cloud.ui.HomeTrackingPolicy
import com.briteto.babylog.cloud.ui.homeStatus
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

data class TogetherBabyState(
    val babyId: String,
    val loading: Boolean = false,
    val error: String? = null,
    val homeStatus: HomeStatus? = null,
    val events: List<CloudEvent> = emptyList(),
    val olderUnloaded: Boolean = false,
    val loadedFrom: Instant? = null,
    val openSleep: CloudEvent? = null,
    val openSleepKnown: Boolean = false,
    val supplementMetadata: SupplementMetadata? = null,
    val todayMedications: List<CloudEvent> = emptyList(),
    val todayMedicationsComplete: Boolean = false,
    val role: String = "unknown",
    val trackingTypes: Set<String> = HomeTrackingPolicy.defaults,
    val diaperScope: String = "all",
    val loadedDate: LocalDate? = null,
    val loadedZone: ZoneId? = null,
) {
    val hasSnapshot: Boolean get() = homeStatus != null && supplementMetadata != null
    val writable: Boolean get() = role in TogetherWriter.WRITABLE_ROLES

    fun todayMedicationsIsComplete(today: LocalDate, zone: ZoneId): Boolean =
        todayMedicationsComplete && loadedDate == today && loadedZone == zone

    fun statusAt(now: Instant, zone: ZoneId, birth: LocalDate?): HomeStatus? =
        homeStatus?.let {
            // The stored homeStatus only gates this: null yields null, otherwise the status is
            // recomputed from events rather than reused.
            homeStatus(babyId, events, now, zone, birth, olderUnloaded, loadedFrom, openSleep, openSleepKnown)
        }

    /**
     * Logs only the loading flag and whether an error exists.
     */
    override fun toString(): String =
        "TogetherBabyState(loading=$loading, hasError=${error != null}, contents=redacted)"
}
