/*
 * Holds one baby's events for a single day in a zone, with a truncation flag and verified baby.
 * toString shows only the day and that flag.
 */
package com.briteto.babylog.cloud.together

import com.briteto.babylog.cloud.model.CloudEvent
import java.time.LocalDate
import java.time.ZoneId

data class TogetherDaySnapshot(
    val babyId: String,
    val day: LocalDate,
    val zone: ZoneId,
    val events: List<CloudEvent>,
    val truncated: Boolean,
    val verified: TogetherVerifiedBaby,
) {
    override fun toString(): String =
        "TogetherDaySnapshot(day=$day, truncated=$truncated, contents=redacted)"
}
