/*
 * Holds a project count, a count for each category key, and the events themselves.
 */
package com.briteto.babylog.cloud.growth

import com.briteto.babylog.cloud.model.CloudEvent

data class MilestoneSummary(
    val projects: Int,
    val categoryCounts: Map<String, Int>,
    val events: List<CloudEvent>,
)
