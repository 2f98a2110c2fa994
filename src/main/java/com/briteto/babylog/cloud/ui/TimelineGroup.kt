/*
 * Bundles events shown as one timeline entry with nested groups; first and key need non-empty
 * events.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.CloudEvent

data class TimelineGroup(
    val events: List<CloudEvent>,
    val nested: List<TimelineGroup> = emptyList(),
) {
    val first: CloudEvent get() = events.first()
    val key: String get() = "group-${first.id}"
}
