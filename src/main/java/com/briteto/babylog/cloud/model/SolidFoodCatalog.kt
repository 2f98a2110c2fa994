/*
 * Looks up, matches and builds solid-food definitions backed by SolidFoodCatalogData, and turns
 * stored JSON food items back into definitions. Names are compared through normalized, so match,
 * search, custom and definition share one key scheme. definition resolves an item by id, then by
 * catalog name, then builds an ad-hoc definition; isSelected and add compare the results through
 * selectionKey. recentSolidFoodIngredients walks a baby's past solid feedings to collect distinct
 * recordable foods.
 */
package com.briteto.babylog.cloud.model

import java.text.Normalizer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import java.time.Instant

object SolidFoodCatalog {
    val items: List<SolidFoodDefinition> get() = SolidFoodCatalogData.items
    val categories: List<Pair<String, String>> get() = SolidFoodCatalogData.categories

    val amounts: List<SolidFoodAmount> get() = SolidFoodCatalogData.amounts

    /**
     * Built once when the object initializes; if ids repeat, associateBy keeps the last entry.
     */
    private val byId = items.associateBy { it.id }

    // A name shared by several different foods maps to null, so it is never matched ambiguously.
    private val byName: Map<String, SolidFoodDefinition?> = buildMap<String, MutableList<SolidFoodDefinition>> {
        items.forEach { food ->
            (listOf(food.name) + food.aliases).forEach { name ->
                val key = normalized(name) ?: return@forEach
                val matches = getOrPut(key) { mutableListOf() }
                // Stops a food whose name and alias normalize alike from marking its own key
                // ambiguous.
                if (matches.none { it.id == food.id }) matches += food
            }
        }
    }.mapValues { it.value.singleOrNull() }

    /**
     * Ids missing from the catalog are dropped silently, and the listed order is kept.
     */
    val featured: List<SolidFoodDefinition> = listOf(
        "rice-cereal",
        "pumpkin",
        "carrot",
        "potato",
        "sweet-potato",
        "apple",
        "banana",
        "egg-yolk",
        "chicken",
        "beef",
        "tofu",
        "yogurt",
    ).mapNotNull { byId[it] }

    fun find(id: String?): SolidFoodDefinition? = id?.let(byId::get)

    /**
     * Removes only ASCII spaces and U+3000, so " Apple Pie " becomes "applepie"; null or blank
     * input gives null.
     */
    fun normalized(value: String?): String? = (value ?: "")
        .trim()
        .replace("\u3000", "")
        .replace(" ", "")
        .lowercase()
        .takeIf { it.isNotEmpty() }

    /**
     * Null means either no match or an ambiguous name.
     */
    fun match(name: String?): SolidFoodDefinition? = normalized(name)?.let(byName::get)

    fun search(query: String, category: String? = null): List<SolidFoodDefinition> {
        val key = normalized(query)
        // A non-blank query ignores category; a blank query filters by category, or keeps all when
        // it is null. Non-recordable foods never appear.
        return items.filter { food ->
            food.isRecordable && if (key != null) {
                (listOf(food.name) + food.aliases).any { normalized(it)?.contains(key) == true }
            } else category == null || food.category == category
        }
    }

    fun custom(name: String): SolidFoodDefinition? {
        val clean = name.trim()
        val key = normalized(clean) ?: return null
        // Counts code points, so a surrogate-pair character counts as one; blank names already
        // returned null, longer ones throw IllegalArgumentException.
        require(clean.codePointCount(0, clean.length) <= 24) { "食材名称请控制在24字以内" }
        // A known catalog name returns the catalog entry; otherwise "Apple Pie" becomes id
        // "custom-applepie".
        return match(clean) ?: SolidFoodDefinition(
            id = "custom-$key",
            name = clean,
            aliases = emptyList(),
            category = "other",
            allergen = null,
            isCustom = true,
        )
    }

    fun categoryLabel(category: String): String =
        categories.firstOrNull { it.first == category }?.second ?: "其他"

    fun allergenLabel(allergen: String?): String? =
        SolidFoodCatalogData.allergenLabels[allergen]

    fun definition(item: JsonObject): SolidFoodDefinition? {
        find(item.text("id"))?.let { return it }
        match(item.text("name"))?.let { return it }
        // Reached only when neither id nor name matched the catalog.
        val name = item.text("name")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val key = normalized(name) ?: return null
        val rawCategory = item.text("category")
        // Allergen-style categories map onto catalog categories; anything else must be a known category.
        val category = when (rawCategory) {
            "treeNut" -> "nutSeed"
            "soy" -> "legumeSoy"
            "egg" -> "meatFishEgg"
            "fish" -> "meatFishEgg"
            "shellfish" -> "meatFishEgg"
            "meat" -> "meatFishEgg"
            "milk" -> "dairy"
            "wheat" -> "grain"
            "peanut" -> "nutSeed"
            "sesame" -> "nutSeed"
            "legume" -> "legumeSoy"
            else -> rawCategory?.takeIf { candidate -> categories.any { it.first == candidate } }
                ?: "other"
        }
        // Keeps a non-blank stored id, keeps allergen only if it has a label, and treats a missing
        // is_custom as true.
        return SolidFoodDefinition(
            id = item.text("id")?.takeIf(String::isNotBlank)
                ?: "custom-$key",
            name = name,
            aliases = emptyList(),
            category = category,
            allergen = item.text("allergen")?.takeIf { allergenLabel(it) != null },
            isIronRich = (item["is_iron_rich"] as? JsonPrimitive)?.booleanOrNull == true,
            isProteinRich = (item["is_protein_rich"] as? JsonPrimitive)?.booleanOrNull == true,
            isCustom = (item["is_custom"] as? JsonPrimitive)?.booleanOrNull ?: true,
        )
    }

    /**
     * Custom foods compare by normalized name and catalog foods by id, so custom items with
     * different ids but equal names collide.
     */
    private fun selectionKey(item: SolidFoodDefinition): String = if (item.isCustom) {
        "custom:${normalized(item.name) ?: item.id}"
    } else {
        "catalog:${item.id}"
    }

    /**
     * Items that definition cannot resolve never count as selected.
     */
    fun isSelected(foods: List<JsonObject>, item: SolidFoodDefinition): Boolean =
        foods.any { selectionKey(definition(it) ?: return@any false) == selectionKey(item) }

    fun add(foods: List<JsonObject>, item: SolidFoodDefinition): List<JsonObject> {
        require(item.isRecordable) { "这项食材暂不能选择" }
        // Adding a food already present returns the same list unchanged.
        if (isSelected(foods, item)) return foods
        return foods + item.newFoodItem()
    }

    /**
     * NFKC folds full-width characters and en/em dashes become hyphens, so "１–２" and "1-2" share a
     * key.
     */
    private fun amountKey(value: String): String = Normalizer
        .normalize(value, Normalizer.Form.NFKC)
        .replace('\u2013', '-')
        .replace('\u2014', '-')
        .trim()
        .lowercase()

    fun amountPreset(value: String?): SolidFoodAmount? {
        if (value == null) return null
        // Returns the first amount whose id or any alias matches.
        return amounts.firstOrNull { amount ->
            (listOf(amount.id) + amount.aliases).any { amountKey(it) == amountKey(value) }
        }
    }
}

/**
 * Collects up to limit distinct foods from the baby's solid feedings at or before reference,
 * newest first, with ties ordered by id. Data that foodItems fails to parse is skipped.
 */
fun recentSolidFoodIngredients(
    events: List<CloudEvent>,
    babyId: String?,
    reference: Instant,
    excludingId: String? = null,
    limit: Int = 8,
): List<SolidFoodDefinition> {
    // A null babyId or non-positive limit yields an empty list.
    val activeBabyId = babyId ?: return emptyList()
    if (limit <= 0) return emptyList()
    val results = mutableListOf<SolidFoodDefinition>()
    // Keep only the latest revision of each event before filtering.
    events.groupBy { it.id }
        .map { (_, group) -> group.maxWith(compareBy<CloudEvent> { it.version }.thenBy { it.updatedAt }) }
        .filter {
            // Filters after deduplication, so a deleted latest revision hides its earlier ones.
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
                // Skips names over 24 code points, as custom does, and duplicates by selection
                // key.
                if (
                    food.isRecordable &&
                    food.name.codePointCount(0, food.name.length) <= 24 &&
                    results.none { SolidFoodCatalog.isSelected(listOf(it.newFoodItem()), food) }
                ) {
                    results.add(food)
                }
                // Checked after every item, so the result never exceeds limit.
                if (results.size >= limit) return results
            }
        }
    return results
}
