package com.briteto.babylog.cloud.model

/**
 * 内置里程碑预设：id、标题、分类及别名。
 */
data class GrowthMilestonePreset(
    val id: String,
    val title: String,
    val category: String,
    val aliases: List<String> = emptyList()
)
