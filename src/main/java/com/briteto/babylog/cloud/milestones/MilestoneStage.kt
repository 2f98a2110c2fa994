/*
 * Timing bounds, neighbouring milestone lists and priority for one milestone's stage.
 */
package com.briteto.babylog.cloud.milestones

data class MilestoneStage(
    val earliest: Int,
    val start: Int,
    val end: Int,
    val prerequisites: List<String>,
    val next: List<String>,
    val priority: Int,
)
