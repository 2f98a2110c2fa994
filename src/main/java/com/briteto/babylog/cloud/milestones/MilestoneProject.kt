/*
 * One milestone project and its events; a non-null preset marks it as built-in.
 */
package com.briteto.babylog.cloud.milestones

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.GrowthMilestonePreset

data class MilestoneProject(
    val key: String,
    val preset: GrowthMilestonePreset?,
    val title: String,
    val category: String?,
    val events: List<CloudEvent>,
) {
    /**
     * Always the same value as key.
     */
    val id: String get() = key
}
