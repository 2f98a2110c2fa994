/*
 * Bundles one baby's loaded events, open sleep, supplement metadata and today's medications with
 * flags for their completeness, tagged with the date and zone they were loaded for.
 */
package com.briteto.babylog.cloud.together

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.supplements.SupplementMetadata
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

data class TogetherBabySnapshot(
    val babyId: String,
    val events: List<CloudEvent>,
    val olderUnloaded: Boolean,
    val loadedFrom: Instant?,
    val openSleep: CloudEvent?,
    val openSleepKnown: Boolean,
    val supplementMetadata: SupplementMetadata,
    val todayMedications: List<CloudEvent>,
    val todayMedicationsComplete: Boolean,
    val role: String,
    val loadedDate: LocalDate,
    val loadedZone: ZoneId,
) {
    /**
     * Prints no field values, so babyId, events and role stay out of the text.
     */
    override fun toString(): String =
        "TogetherBabySnapshot(contents=redacted)"
}
