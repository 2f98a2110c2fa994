package com.briteto.babylog.cloud.model

import java.time.Instant

/**
 * Most recent distinct foods from the baby's solid feedings up to reference, newest first, with
 * ties ordered by id. Food data that fails to parse contributes nothing.
 */
fun recentSolidFoodIngredients(
    events: List<CloudEvent>,
    babyId: String?,
    reference: Instant,
    excludingId: String? = null,
    limit: Int = 8,
): List<SolidFoodDefinition> {
    val activeBabyId = babyId ?: return emptyList()
    if (limit <= 0) return emptyList()
    val results = mutableListOf<SolidFoodDefinition>()
    // Keep only the latest revision of each event before filtering.
    events.groupBy { it.id }
        .map { (_, group) -> group.maxWith(compareBy<CloudEvent> { it.version }.thenBy { it.updatedAt }) }
        .filter {
            it.babyId == activeBabyId &&
                it.type == "feeding" &&
                !it.deleted &&
                it.id != excludingId &&
                it.timestamp <= reference &&
                feedingKind(it.data) == "solid"
        }
        .sortedWith(compareByDescending<CloudEvent> { it.timestamp }.thenBy { it.id })
        .forEach { event ->
            runCatching { foodItems(event.data) }.getOrDefault(emptyList()).forEach { item ->
                val food = SolidFoodCatalog.definition(item) ?: return@forEach
                // Name length counts code points, so a surrogate pair counts once; foods already
                // collected are skipped per SolidFoodCatalog.isSelected.
                if (
                    food.isRecordable &&
                    food.name.codePointCount(0, food.name.length) <= 24 &&
                    results.none { SolidFoodCatalog.isSelected(listOf(it.newFoodItem()), food) }
                ) {
                    results.add(food)
                }
                if (results.size >= limit) return results
            }
        }
    return results
}
