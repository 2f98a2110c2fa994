/*
 * Builds a per-baby milestone library from cloud events, then ranks and filters its entries
 * against the baby's age in months. build turns milestone events into projects: one for each
 * catalog preset, plus grouped custom records. The resulting MilestoneLibraryData feeds
 * recommendations, filtered and stage. The read-only stages table drives all of these. Its age
 * windows and priority set scoring and stage classification, its prerequisites unlock items early,
 * and its next links let hasRecordedDescendant notice that a later milestone is already recorded.
 */
package com.briteto.babylog.cloud.milestones

import com.briteto.babylog.cloud.growth.GrowthPresentation
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.GrowthMilestoneCatalog
import com.briteto.babylog.cloud.model.GrowthMilestonePreset
import com.briteto.babylog.cloud.model.text
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

object MilestoneLibrary {
    /**
     * Keyed by preset id. The next links form the successor graph that hasRecordedDescendant
     * walks, and branches can share successors: gross-sit-alone leads to gross-crawl and
     * gross-pull-stand, and gross-crawl also leads to gross-pull-stand. Prerequisites are checked
     * only one step deep against the recorded ids.
     */
    val stages: Map<String, MilestoneStage> = mapOf(
        "gross-head-up" to MilestoneStage(0, 0, 4, emptyList(), listOf("gross-roll-over"), 10),
        "gross-roll-over" to MilestoneStage(3, 3, 8, listOf("gross-head-up"), listOf("gross-sit-alone"), 12),
        "gross-sit-alone" to MilestoneStage(4, 5, 10, listOf("gross-roll-over"), listOf("gross-crawl", "gross-pull-stand"), 14),
        "gross-crawl" to MilestoneStage(5, 6, 12, listOf("gross-sit-alone"), listOf("gross-pull-stand"), 18),
        "gross-pull-stand" to MilestoneStage(6, 7, 13, listOf("gross-sit-alone"), listOf("gross-stand-alone"), 20),
        "gross-stand-alone" to MilestoneStage(8, 9, 16, listOf("gross-pull-stand"), listOf("gross-first-steps"), 22),
        "gross-first-steps" to MilestoneStage(9, 10, 18, listOf("gross-stand-alone"), listOf("gross-run-stairs"), 24),
        "gross-run-stairs" to MilestoneStage(15, 18, 30, listOf("gross-first-steps"), emptyList(), 34),
        "fine-watch-hands" to MilestoneStage(1, 1, 5, emptyList(), listOf("fine-grasp"), 12),
        "fine-grasp" to MilestoneStage(2, 2, 6, listOf("fine-watch-hands"), listOf("fine-transfer"), 14),
        "fine-transfer" to MilestoneStage(4, 4, 9, listOf("fine-grasp"), listOf("fine-pincer"), 18),
        "fine-pincer" to MilestoneStage(6, 7, 13, listOf("fine-transfer"), listOf("life-finger-food"), 22),
        "life-finger-food" to MilestoneStage(6, 7, 14, listOf("fine-pincer", "life-first-solid"), listOf("fine-spoon"), 24),
        "fine-spoon" to MilestoneStage(10, 10, 20, listOf("life-finger-food"), emptyList(), 30),
        "language-babble" to MilestoneStage(1, 1, 6, emptyList(), listOf("language-imitate-sound"), 12),
        "language-imitate-sound" to MilestoneStage(4, 5, 12, listOf("language-babble"), listOf("language-mama-dada"), 18),
        "language-mama-dada" to MilestoneStage(6, 6, 14, listOf("language-imitate-sound"), listOf("language-meaningful-word"), 22),
        "language-meaningful-word" to MilestoneStage(9, 9, 20, listOf("language-mama-dada"), listOf("language-word-growth"), 28),
        "language-wave-bye" to MilestoneStage(7, 7, 15, listOf("cognitive-imitate"), emptyList(), 25),
        "language-word-growth" to MilestoneStage(15, 18, 30, listOf("language-meaningful-word"), emptyList(), 36),
        "social-smile" to MilestoneStage(1, 1, 4, emptyList(), listOf("social-recognize"), 10),
        "social-recognize" to MilestoneStage(4, 4, 9, listOf("social-smile"), listOf("cognitive-imitate"), 18),
        "social-peekaboo" to MilestoneStage(6, 6, 14, listOf("social-recognize"), emptyList(), 22),
        "social-request-hug" to MilestoneStage(7, 7, 18, listOf("social-recognize"), emptyList(), 26),
        "social-pointing" to MilestoneStage(9, 10, 18, listOf("cognitive-imitate"), listOf("social-pretend-play"), 30),
        "social-pretend-play" to MilestoneStage(15, 18, 30, listOf("social-pointing"), emptyList(), 38),
        "cognitive-imitate" to MilestoneStage(6, 6, 15, listOf("social-recognize"), listOf("social-pointing"), 24),
        "cognitive-simple-instruction" to MilestoneStage(8, 8, 18, listOf("language-imitate-sound"), emptyList(), 28),
        "life-first-solid" to MilestoneStage(4, 4, 8, emptyList(), listOf("life-finger-food"), 18),
        "life-first-water" to MilestoneStage(5, 5, 10, listOf("life-first-solid"), emptyList(), 24),
        "life-self-feed" to MilestoneStage(6, 6, 14, listOf("life-first-solid"), listOf("life-finger-food"), 23),
        "life-straw-cup" to MilestoneStage(7, 7, 18, listOf("life-first-water"), emptyList(), 30),
        "family-haircut" to MilestoneStage(1, 1, 18, emptyList(), emptyList(), 50)
    )

    fun build(babyId: String, events: List<CloudEvent>): MilestoneLibraryData {
        // distinctBy keeps the first event per id in input order, before sorting. The sort then
        // puts the newest first by known date, then timestamp, then id, so every project's event
        // list is newest-first.
        val children = events.filter { it.babyId == babyId && it.type == "milestone" && !it.deleted }
            .distinctBy { it.id }
            .sortedWith(
                compareByDescending<CloudEvent> { GrowthPresentation.knownDate(it) }
                    .thenByDescending { it.timestamp }
                    .thenByDescending { it.id }
            )
        // resolvePreset runs twice per event here, and the !! relies on it giving the same answer
        // on the second call.
        val presetEvents = children.filter { resolvePreset(it) != null }
            .groupBy { resolvePreset(it)!!.id }
        // Every catalog item gets a project in catalog order, even one with no events;
        // recommendations and the recorded filter rely on these empty projects to find unrecorded
        // presets.
        val builtIn = GrowthMilestoneCatalog.items.map { preset ->
            MilestoneProject(preset.id, preset, preset.title, preset.category, presetEvents[preset.id].orEmpty())
        }
        // Custom records group by title and category; untitled records each stay on their own
        val customProjects = children.filter { resolvePreset(it) == null }
            .groupBy { Triple(text(it.data, "title")?.trim().orEmpty(), text(it.data, "milestone_category")?.trim()?.takeIf(String::isNotBlank), if (text(it.data, "title").isNullOrBlank()) it.id else null) }
            .map { (key, values) ->
                MilestoneProject("custom:${values.first().id}", null, key.first.ifEmpty { "里程碑记录" }, key.second, values)
            }
        // Custom projects sit after all built-in ones. Each takes its id from the newest event in
        // its group, a blank category becomes null, and a blank title falls back to the fixed
        // label.
        return MilestoneLibraryData(builtIn + customProjects)
    }

    /**
     * An explicit custom flag wins. Otherwise a preset id lookup is tried before an exact title
     * match, so an untagged record whose title matches a catalog title joins that built-in
     * project.
     */
    private fun resolvePreset(event: CloudEvent): GrowthMilestonePreset? {
        if ((event.data["milestone_is_custom"] as? JsonPrimitive)?.booleanOrNull == true) return null
        GrowthMilestoneCatalog.find(text(event.data, "milestone_preset_id"))?.let { return it }
        return GrowthMilestoneCatalog.exactMatch(text(event.data, "title"))
    }

    /**
     * Walks next links breadth-first. An id missing from stages starts with an empty queue and
     * returns false.
     */
    fun hasRecordedDescendant(id: String, recorded: Set<String>): Boolean {
        val visited = linkedSetOf<String>()
        // The search starts at the direct successors, so id being recorded itself never makes this
        // true.
        val queue = ArrayDeque(stages[id]?.next.orEmpty())
        while (queue.isNotEmpty()) {
            val next = queue.removeFirst()
            // Skips successors reached by more than one path and stops any cycle from looping
            // forever.
            if (!visited.add(next)) continue
            if (next in recorded) return true
            queue.addAll(stages[next]?.next.orEmpty())
        }
        return false
    }

    fun stage(preset: GrowthMilestonePreset, ageMonths: Int, recorded: Set<String>): MilestoneStageFilter {
        // A recorded later milestone makes the preset BACKFILL whatever the age or prerequisites.
        if (hasRecordedDescendant(preset.id, recorded)) return MilestoneStageFilter.BACKFILL
        // Throws for a preset id that has no stages entry.
        val stage = stages.getValue(preset.id)
        return when {
            stage.prerequisites.any { it in recorded } -> MilestoneStageFilter.CURRENT
            // For example, with earliest 5 and end 12, age 4 gives LATER, ages 5 to 12 give
            // CURRENT and age 13 gives BACKFILL, unless a prerequisite is recorded.
            ageMonths in stage.earliest..stage.end -> MilestoneStageFilter.CURRENT
            ageMonths < stage.earliest -> MilestoneStageFilter.LATER
            else -> MilestoneStageFilter.BACKFILL
        }
    }

    fun recommendations(
        data: MilestoneLibraryData,
        ageMonths: Int,
        limit: Int = 10
    ): List<GrowthMilestonePreset> {
        // Only unrecorded built-in projects are candidates, because custom projects have a null
        // preset.
        val recorded = data.recordedPresetIds
        return data.projects
            .filter { it.events.isEmpty() }
            .mapNotNull { it.preset }
            .filter { preset ->
                val stage = stages.getValue(preset.id)
                // Allows items starting up to one month ahead, or earlier when any prerequisite is
                // recorded.
                stage.earliest <= ageMonths + 1 || stage.prerequisites.any { it in recorded }
            }
            .sortedWith(
                compareBy<GrowthMilestonePreset> { score(ageMonths, recorded, it) }
                    .thenBy { it.category }
                    .thenBy { stages.getValue(it.id).priority }
            )
            .take(limit)
    }

    // Lower scores rank first
    private fun score(age: Int, recorded: Set<String>, preset: GrowthMilestonePreset): Int {
        // Score is window distance times 8, plus priority, minus 18 when unlocked, plus 20 per
        // month too early when locked, plus 120 when a successor is recorded, plus 40 for
        // familyMemory.
        val stage = stages.getValue(preset.id)
        // Below earliest the distance is measured to earliest. Between earliest and start it is
        // measured to start, and past end to end.
        val window = when {
            age < stage.earliest -> stage.earliest - age
            age in stage.start..stage.end -> 0
            age < stage.start -> stage.start - age
            else -> age - stage.end
        }
        val unlocked = stage.prerequisites.any { it in recorded }
        // Example: age 4 with earliest 6, start 7, end 13, priority 20 and a recorded prerequisite
        // gives window 2, so 16 + 20 - 18 = 18.
        return window * 8 + stage.priority -
            (if (unlocked) 18 else 0) +
            (if (age < stage.earliest && !unlocked) (stage.earliest - age) * 20 else 0) +
            (if (hasRecordedDescendant(preset.id, recorded)) 120 else 0) +
            (if (preset.category == "familyMemory") 40 else 0)
    }

    fun filtered(
        data: MilestoneLibraryData,
        ageMonths: Int,
        query: String = "",
        category: String? = null,
        recorded: MilestoneRecordedFilter = MilestoneRecordedFilter.ALL,
        stage: MilestoneStageFilter = MilestoneStageFilter.ALL
    ): List<MilestoneProject> {
        // The catalog search runs even for a blank query, but its result is ignored then.
        val matchingIds = GrowthMilestoneCatalog.search(query).map { it.id }.toSet()
        // All conditions must hold. Any recorded value other than ALL or RECORDED keeps only
        // projects without events. A stage filter other than ALL drops every custom project, since
        // only presets get a stage. this.stage is needed because the stage parameter shadows the
        // method.
        return data.projects.filter { project ->
            (category == null || project.category == category) &&
                (query.isBlank() || project.preset?.id in matchingIds ||
                    project.title.contains(query.trim(), ignoreCase = true) ||
                    GrowthMilestoneCatalog.categoryLabel(project.category).orEmpty().contains(query.trim(), ignoreCase = true)) &&
                (recorded == MilestoneRecordedFilter.ALL || (recorded == MilestoneRecordedFilter.RECORDED) == project.events.isNotEmpty()) &&
                (stage == MilestoneStageFilter.ALL || project.preset?.let { this.stage(it, ageMonths, data.recordedPresetIds) == stage } == true)
        }
    }
}
