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
    /** Projects from the built-in catalog, recorded or not. */
    val expectedIds: Set<String>
        get() = projects.filter { it.preset != null }.map { it.id }.toSet()
    /** Catalog categories that hold at least one project, in catalog order. */
    val categories: List<Pair<String, String>>
        get() = GrowthMilestoneCatalog.categories.filter { (key, _) -> projects.any { it.category == key } }
    val summary: MilestoneLibrarySummary
        get() = MilestoneLibrarySummary(expectedIds.size, projects.count { it.id in expectedIds && it.events.isNotEmpty() }, recordedProjects, recordedCategories)
    val recordedPresetIds: Set<String>
        get() = projects
            .filter { it.events.isNotEmpty() }
            .mapNotNull { it.preset?.id }
            .toSet()
}

/** Built-in projects recorded out of all of them, plus every recorded project and category. */
data class MilestoneLibrarySummary(
    val templateCount: Int,
    val recordedTemplates: Int,
    val recordedProjects: Int,
    val recordedCategories: Int,
) {
    /** Whole percent, rounded down; 0 when the catalog is empty. */
    val progressPercent: Int get() = if (templateCount == 0) 0 else recordedTemplates * 100 / templateCount
}
