package com.briteto.babylog.cloud.model

import com.briteto.babylog.cloud.milestones.MilestoneLibrary

/**
 * 内置里程碑预设：id、标题、分类及别名。
 */
data class GrowthMilestonePreset(
    val id: String,
    val title: String,
    val category: String,
    val aliases: List<String> = emptyList()
) {
    /** The month the milestone library's stage for this preset starts at, if it has one. */
    val ageMonths: Int? get() = MilestoneLibrary.stages[id]?.start
}
