/*
 * Bundles events into one marker whose start and main event come from the first entry, so events
 * must not be empty.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.CloudEvent
import java.time.Instant

internal data class DayTimelineMarker(
    val events: List<CloudEvent>
) {
    val event: CloudEvent get() = events.first()
    val start: Instant get() = event.timestamp
    val relatedEventIds: List<String> get() = events.map { it.id }
}
