/*
 * Bundles cloud events, an optional window and queued operations into one value.
 */
package com.briteto.babylog.cloud.offline

import com.briteto.babylog.cloud.model.CloudEvent

data class CloudSnapshot(
    val events: List<CloudEvent>,
    val window: CloudWindowEntity?,
    val operations: List<CloudOutboxEntity>
)
