/*
 * Pairs a list of cloud events with a flag that marks the list as truncated.
 */
package com.briteto.babylog.cloud.data

import com.briteto.babylog.cloud.model.CloudEvent

internal data class DayReadSnapshot(
    val events: List<CloudEvent>,
    val truncated: Boolean
)
