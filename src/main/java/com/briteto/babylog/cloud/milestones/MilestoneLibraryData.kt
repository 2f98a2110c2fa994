package com.briteto.babylog.cloud.milestones

import com.briteto.babylog.cloud.model.GrowthMilestoneCatalog

data class MilestoneLibraryData(val projects: List<MilestoneProject>) {
    /**
     * A project counts as recorded once it has at least one event.
     */
    val recordedProjects: Int
        get() = projects.count { it.events.isNotEmpty() }
    /**
     * Counts each category once and skips categories the catalog has no label for. categoryCounts
     * below keeps those unlabelled ones.
     */
    val recordedCategories: Int
        get() = projects
            .filter { it.events.isNotEmpty() }
            .mapNotNull { it.category }
            .filter { GrowthMilestoneCatalog.categoryLabel(it) != null }
            .toSet()
            .size
    val categoryCounts: Map<String, Int>
        get() = projects
            .filter { it.events.isNotEmpty() }
            .mapNotNull { it.category }
            .groupingBy { it }
            .eachCount()
    val recordedPresetIds: Set<String>
        get() = projects
            .filter { it.events.isNotEmpty() }
            .mapNotNull { it.preset?.id }
            .toSet()
}
