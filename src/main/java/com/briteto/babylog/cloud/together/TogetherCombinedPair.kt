/*
 * Pairs two events sharing a record group so they can be shown as one entry, ordered by the
 * earlier of the two timestamps.
 */
package com.briteto.babylog.cloud.together

import com.briteto.babylog.cloud.model.CloudEvent
import java.time.Instant
import kotlin.comparisons.minOf

data class TogetherCombinedPair(
    val recordGroupId: String,
    val firstEvent: CloudEvent,
    val secondEvent: CloudEvent,
) {
    val sortTimestamp: Instant get() = minOf(firstEvent.timestamp, secondEvent.timestamp)

    override fun toString(): String = "TogetherCombinedPair(contents=redacted)"
}
