/*
 * Bundles one pending offline operation with its local, base and remote event copies and its
 * dependency details.
 */
package com.briteto.babylog.cloud.offline

import com.briteto.babylog.cloud.model.CloudEvent

data class OfflinePendingSummary(
    val id: String,
    val kind: String,
    val eventId: String,
    val state: OfflineOperationState,
    val local: CloudEvent,
    val base: CloudEvent? = null,
    val remote: CloudEvent? = null,
    val canDiscard: Boolean = state != OfflineOperationState.UNKNOWN,
    val dependencyId: String? = null,
    val blockedByResolution: Boolean = false,
    val dependentCount: Int = 0,
)
