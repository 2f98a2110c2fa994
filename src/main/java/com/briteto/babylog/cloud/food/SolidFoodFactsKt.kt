/*
 * Builds a per-baby history of solid foods from cloud events and derives the data the food screens
 * and editors write back. foodArchive keeps the newest live version of each event and takes the
 * solid meals with food items. It groups their items by archive identity and gives each food a
 * status from date exactness, new-food marks, reactions and linked symptoms. It also collects
 * diaper and symptom notes that follow an introduction. foodStage, the profile patch, backfill
 * drafts and meal reuse build on the same identity, exactness and new-food helpers, and
 * recentFoodMeals and foodReuseData run foodArchive first.
 */
package com.briteto.babylog.cloud.food

import com.briteto.babylog.cloud.growth.GrowthAge
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.model.SolidFoodCatalog
import com.briteto.babylog.cloud.model.feedingKind
import com.briteto.babylog.cloud.model.foodItems
import com.briteto.babylog.cloud.model.parseCloudBirthDate
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.model.solidMealHasKnownDate
import com.briteto.babylog.cloud.model.text
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * Pairs of stored value and display label; the first element is what is written to and matched
 * against event data.
 */
val foodTextures = listOf(
    "puree" to "泥状",
    "mash" to "碎泥",
    "softPieces" to "软小块",
    "fingerFood" to "手指食物",
    "liquid" to "液体",
    "other" to "其他"
)

/**
 * A list of five: the first four meal textures plus a profile-only stage. It validates the profile
 * texture stage and filters the texture inferred from meals.
 */
val profileTextures = foodTextures.take(4) + (
    "familySoftFood" to "家庭软食"
)

val foodReactions = listOf(
    "none" to "未记录不适",
    "rash" to "皮疹",
    "vomiting" to "呕吐",
    "diarrhea" to "腹泻",
    "coughWheeze" to "咳嗽 / 喘息",
    "swelling" to "嘴唇 / 面部肿胀",
    "bloodStool" to "便血",
    "other" to "其他"
)

/**
 * These lenient readers return null, or an empty list, when the key is missing or holds another
 * JSON type; strings also drops non-primitive and null entries.
 */
fun JsonObject.flag(key: String) = (this[key] as? JsonPrimitive)?.booleanOrNull
fun JsonObject.integer(key: String) = (this[key] as? JsonPrimitive)?.intOrNull
@JvmName("flagOf") fun flag(item: JsonObject, key: String) = item.flag(key)
@JvmName("integerOf") fun integer(item: JsonObject, key: String) = item.integer(key)
@JvmName("stringsOf") fun strings(item: JsonObject, key: String) = item.strings(key)
fun JsonObject.strings(key: String) =
    (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
/**
 * A trimmed non-empty id wins, so {"id":" 12 "} gives "id:12". Otherwise the normalized name is
 * used, and items with neither share the key "name:".
 */
fun foodIdentity(item: JsonObject) =
    item.text("id")?.trim()?.takeIf { it.isNotEmpty() }?.let { "id:$it" }
        ?: ("name:${SolidFoodCatalog.normalized(item.text("name")).orEmpty()}")
/**
 * Catalog foods merge by catalog id and custom foods by normalized name, so items with different
 * raw ids can land on one food; unknown items fall back to foodIdentity.
 */
fun foodArchiveIdentity(item: JsonObject) =
    SolidFoodCatalog.definition(item)?.let {
        if (it.isCustom) "custom:${SolidFoodCatalog.normalized(it.name)}" else "catalog:${it.id}"
    } ?: foodIdentity(item)

/**
 * A missing date_known counts as known; only an explicit false, or an unknown or approximateRange
 * precision, makes the item inexact.
 */
fun foodExact(item: JsonObject, meal: CloudEvent) =
    meal.data.solidMealHasKnownDate() &&
        item.flag("date_known") != false &&
        item.text("date_precision") !in setOf("unknown", "approximateRange")

/**
 * The meal-level is_new_food flag counts only when no item carries is_new or attempt_number. An
 * item with is_new=false therefore stops the meal flag from marking any item new.
 */
fun newFood(item: JsonObject, data: JsonObject) =
    item.flag("is_new") == true || item.integer("attempt_number") == 1 ||
        (data.flag("is_new_food") == true && data.foodItems().all { obj ->
            (obj["is_new"] == null || obj["is_new"] == JsonNull) &&
                (obj["attempt_number"] == null || obj["attempt_number"] == JsonNull)
        })

fun foodArchive(events: List<CloudEvent>, babyId: String, now: Instant): FoodArchive {
    // The newest version is chosen by version and then updatedAt, before deleted and future events
    // are dropped, so a deleted latest version hides the whole event.
    val current = events.asSequence().filter { it.babyId == babyId }
        .groupBy { it.id }
        .map { (_, values) -> values.maxWith(compareBy(CloudEvent::version, CloudEvent::updatedAt)) }
        .filter { !it.deleted && !it.timestamp.isAfter(now) }
    // foodItems runs inside runCatching, so a meal whose items cannot be read is skipped. The
    // timestamp-then-id sort makes the later ordinals chronological and stable.
    val meals = current.filter { it.type == "feeding" && it.data.feedingKind() == "solid" &&
        runCatching { it.data.foodItems().isNotEmpty() }.getOrDefault(false) }
        .sortedWith(compareBy(CloudEvent::timestamp, CloudEvent::id)).toList()
    // Within one meal, duplicate items of a food collapse into one entry, so each meal counts at
    // most once per food.
    val rows = meals.flatMap { meal -> meal.data.foodItems().groupBy(::foodArchiveIdentity).map { Triple(it.key, meal, it.value) } }
        .groupBy { it.first }
    // Symptoms are keyed by the related_event_id in raw, so they can be matched to a meal id.
    val symptoms = current.filter { it.type == "symptom" && it.raw.text("related_event_id") != null }
        .groupBy { it.raw.text("related_event_id")!! }
    val foods = rows.mapNotNull { (key, entries) ->
        val definition = SolidFoodCatalog.definition(entries.first().third.first()) ?: return@mapNotNull null
        var tried = 0
        val appearances = entries.map { (_, meal, items) ->
            FoodAppearance(meal, items, ordinal = items.takeIf { parts -> parts.any { foodExact(it, meal) } }?.let { ++tried })
        }
        val exact = appearances.filter { it.ordinal != null }
        // The introduction is the first exact appearance with a new item, which need not be
        // ordinal 1.
        val introduced = exact.firstOrNull { appearance ->
            appearance.items.any { newFood(it, appearance.event.data) }
        }?.event?.timestamp
        val reactions = mutableSetOf<String>()
        val unclear = mutableSetOf<String>()
        appearances.forEach { appearance ->
            val meal = appearance.event
            // With several different foods in the meal, a reaction can't be pinned on this one.
            val crossed = meal.data.foodItems().map(::foodArchiveIdentity).distinct().size > 1
            // An item's own had_reaction always counts as a reaction. A meal-level tag, or a
            // linked symptom, counts only when the meal holds a single food; otherwise it is
            // recorded as unclear.
            when {
                appearance.items.any { it.flag("had_reaction") == true } -> reactions.add(meal.id)
                meal.data.hasFoodReactionTag() -> (if (crossed) unclear else reactions).add(meal.id)
            }
            symptoms[meal.id].orEmpty().forEach { (if (crossed) unclear else reactions).add(it.id) }
        }
        val anchors = appearances.flatMap { it.items }
        // Among approximate-range items with a parseable end, the one whose range ends latest is
        // kept.
        val range = anchors.mapNotNull { item ->
            if (item.text("date_precision") != "approximateRange") return@mapNotNull null
            val end = item.text("date_range_end") ?: return@mapNotNull null
            runCatching { parseCloudInstant(end) }.getOrNull()?.let { item to it }
        }.maxByOrNull { it.second }?.first
        // The first matching case wins: reaction, then unclear, then no exact meal, then watching.
        // An introduction 50 hours before now gives WATCHING; one 80 hours before gives TRIED.
        val status = when {
            reactions.isNotEmpty() -> FoodStatus.REACTION
            unclear.isNotEmpty() -> FoodStatus.AMBIGUOUS
            exact.isEmpty() -> if (range != null) FoodStatus.RANGE else FoodStatus.UNKNOWN
            introduced != null && Duration.between(introduced, now).seconds < 72 * 60 * 60 -> FoodStatus.WATCHING
            else -> FoodStatus.TRIED
        }
        TrackedFood(
            key, definition, status, appearances, exact.firstOrNull()?.event?.timestamp, exact.lastOrNull()?.event?.timestamp,
            maxOf(exact.size, exact.flatMap { it.items }.mapNotNull { it.integer("attempt_number") }.maxOrNull() ?: 0),
            (reactions + unclear).size, introduced, range
        )
    }.sortedWith(compareBy<TrackedFood> { it.status.ordinal }.thenByDescending { it.last }.thenBy { it.definition.name })
    // Introductions are meals where some item is both exact and new; observations are matched only
    // against these.
    val introductions = meals.filter { meal -> meal.data.solidMealHasKnownDate() &&
        meal.data.foodItems().any { foodExact(it, meal) && newFood(it, meal.data) } }
    val observations = current.mapNotNull { event ->
        val observation = foodObservationDescription(event) ?: return@mapNotNull null
        // Symptoms linked to a meal are already counted on that meal's foods.
        if (event.type == "symptom" && event.raw.text("related_event_id") != null) return@mapNotNull null
        // An observation must fall strictly after the meal and at most 72 hours later; events with
        // no such meal are dropped.
        val related = introductions.filter { meal ->
            meal.timestamp < event.timestamp &&
                Duration.between(meal.timestamp, event.timestamp).seconds <= 72 * 60 * 60
        }.sortedByDescending { it.timestamp }
        related.takeIf(List<CloudEvent>::isNotEmpty)?.let { FoodObservation(event, observation, it) }
    }.sortedByDescending { it.trigger.timestamp }
    return FoodArchive(foods, meals, observations)
}

/**
 * An observation is kept when one of its candidate meals is a meal where this food itself was
 * exactly introduced.
 */
fun TrackedFood.relatedObservations(archive: FoodArchive) = archive.observations.filter { note ->
    note.meals.any { meal ->
        appearances.any { appearance ->
            appearance.event.id == meal.id && appearance.items.any { entry ->
                foodExact(entry, meal) && newFood(entry, meal.data)
            }
        }
    }
}

/**
 * Returns a short label for vomiting or rash symptoms and for non-pee diapers with notable
 * texture, color, blood or mucus; otherwise null.
 */
fun foodObservationDescription(event: CloudEvent): String? = when (event.type) {
    "symptom" -> when (event.data.text("symptom_type")) {
        "vomiting" -> "记录了呕吐"
        "rash" -> "记录了皮疹"
        else -> null
    }
    "diaper" -> {
        // diaper_type is read first, with type as the fallback.
        val diaper = event.data.text("diaper_type") ?: event.data.text("type")
        if (diaper == "pee") null else buildList {
        addAll(listOfNotNull(
            mapOf("watery" to "水样便", "hard" to "干硬便", "pellet" to "颗粒便", "tarry" to "柏油样便")[event.data.text("texture")],
            mapOf("darkRed" to "暗红色", "black" to "黑色")[event.data.text("color")]
        ))
        // Blood and mucus are detected from either the boolean flag or an entry in the contents
        // array.
        if (event.data.flag("has_blood") == true || event.data.strings("contents").contains("blood")) add("血丝")
        if (event.data.flag("has_mucus") == true || event.data.strings("contents").contains("mucus")) add("黏液")
        }.takeIf(List<String>::isNotEmpty)?.joinToString("、")
    }
    else -> null
}

/**
 * Items are matched by foodIdentity, not by archive identity. "first" sets new with attempt 1,
 * "uncertain" clears both fields, and "tried" sets not new with the given attempt or null.
 */
fun setFoodAttempt(items: List<JsonObject>, identity: String, state: String, attempt: Int? = null): List<JsonObject> {
    require(state in setOf("first", "tried", "uncertain"))
    require(attempt == null || attempt in 1..3)
    return items.map { item ->
        if (foodIdentity(item) != identity) return@map item
        item.toMutableMap().apply {
            put("is_new", when (state) { "first" -> JsonPrimitive(true); "tried" -> JsonPrimitive(false); else -> JsonNull })
            put("attempt_number", when {
                state == "first" -> JsonPrimitive(1)
                state == "uncertain" -> JsonNull
                attempt != null -> JsonPrimitive(attempt)
                else -> JsonNull
            })
        }.let(::JsonObject)
    }
}

/**
 * Builds one feeding draft, dated now, for foods eaten at an unknown time. Each item is marked not
 * new, with unknown date, and had_reaction is either true or null.
 */
fun foodBackfillDraft(
    selections: List<FoodBackfillSelection>,
    now: Instant,
    zone: ZoneId = ZoneId.systemDefault()
): CoreEventDraft {
    require(selections.isNotEmpty()) { "请至少选择一种食材" }
    val current = now.atZone(zone)
    // Duplicate selections of one food keep only the first.
    val foods = selections.distinctBy { foodIdentity(it.item) }.map { selection ->
        selection.item.toMutableMap().apply {
            put("date_known", JsonPrimitive(false))
            put("is_new", JsonPrimitive(false))
            put("attempt_number", JsonNull)
            put("had_reaction", if (selection.reaction) JsonPrimitive(true) else JsonNull)
            put("date_precision", JsonPrimitive(if (selection.date == FoodHistoryDate.UNKNOWN) "unknown" else "approximateRange"))
            // Month arithmetic runs in the zone. MONTH spans one month ago to now, THREE_MONTHS
            // spans three to one months ago, EARLIER only ends three months ago, and UNKNOWN has
            // no range.
            put("date_range_start", when (selection.date) {
                FoodHistoryDate.MONTH -> JsonPrimitive(current.minusMonths(1).toInstant().toString())
                FoodHistoryDate.THREE_MONTHS -> JsonPrimitive(current.minusMonths(3).toInstant().toString())
                else -> JsonNull
            })
            put("date_range_end", when (selection.date) {
                FoodHistoryDate.MONTH -> JsonPrimitive(now.toString())
                FoodHistoryDate.THREE_MONTHS -> JsonPrimitive(current.minusMonths(1).toInstant().toString())
                FoodHistoryDate.EARLIER -> JsonPrimitive(current.minusMonths(3).toInstant().toString())
                else -> JsonNull
            })
        }.let(::JsonObject)
    }
    return CoreEventDraft("feeding", now, buildJsonObject {
        put("feed_type", "solid")
        put("feeding_kind", "solid")
        put("date_known", false)
        put("is_new_food", false)
        put("attempt_number", JsonNull)
        put("food_items", JsonArray(foods))
    }, "历史补全，进食日期不确定")
}

fun foodStage(
    baby: CloudBaby,
    meals: List<CloudEvent>,
    now: Instant,
    zone: ZoneId = ZoneId.systemDefault()
): FoodStage {
    val today = now.atZone(zone).toLocalDate()
    val birth = runCatching { parseCloudBirthDate(baby.birthDate, zone) }.getOrNull()
    val age = GrowthAge.resolve(baby, today, zone)
    // Corrected age in days is divided by the average month length, so 200 days gives 6. Without
    // correction, calendar months since birth are used when they fall within 0..240.
    val months = age.signedCorrectedDays?.takeIf { age.usesCorrection && it in 0..7320 }
        ?.let { (it / 30.4375).toLong() }
        ?: birth?.let { ChronoUnit.MONTHS.between(it, today).takeIf { age -> age in 0..240 } }
    val known = meals.filter { it.data.solidMealHasKnownDate() && !it.timestamp.isAfter(now) }
    val firstMeal = known.minByOrNull { it.timestamp }?.timestamp?.atZone(zone)?.toLocalDate()
    val savedText = baby.raw.text("solid_food_started_at")
    // A saved start is used only if it parses as an ISO date and lies 0..7320 days before today;
    // otherwise the earliest known-date meal is used.
    val savedStart = savedText
        ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        ?.takeIf { ChronoUnit.DAYS.between(it, today) in 0..7320 }
    val start = savedStart ?: firstMeal
    val days = start?.let { ChronoUnit.DAYS.between(it, today).takeIf { v -> v in 0..7320 } }
    val textureValue = baby.raw.text("solid_food_texture_stage")
    // A saved texture is used as-is; otherwise the newest known meal texture that is a profile
    // texture is taken.
    val textureSource = textureValue ?: known.sortedByDescending { it.timestamp }
        .mapNotNull { it.data.text("texture") }
        .firstOrNull { value -> profileTextures.any { it.first == value } }
    return FoodStage(
        months, start, savedText, savedStart == null && firstMeal != null,
        textureSource, textureValue == null && textureSource != null,
        days, when {
            // Preparation needs no start, no meals at all and an age of exactly 5 months. Any age
            // of 12 months or more wins over day counts; otherwise 20 days gives the exploration
            // label.
            start == null && meals.isEmpty() && months == 5L -> "准备阶段"
            days == null -> "阶段待补全"
            months != null && months >= 12 -> "餐食过渡"
            days <= 14 -> "初期尝试"
            days <= 42 -> "探索阶段"
            else -> "逐步扩展"
        }
    )
}

/**
 * Only edited fields that differ from base are emitted, and null is written as JsonNull to clear
 * the value. A start string that is not ISO makes LocalDate.parse throw.
 */
fun foodProfilePatch(
    base: JsonObject,
    start: String?,
    texture: String?,
    now: LocalDate,
    editStart: Boolean,
    editTexture: Boolean
) = buildJsonObject {
    if (editStart) {
        val parsed = start?.let(LocalDate::parse)
        require(parsed == null || !parsed.isAfter(now)) { "开始日期不能晚于今天" }
        if (start != base.text("solid_food_started_at")) put("solid_food_started_at", start?.let(::JsonPrimitive) ?: JsonNull)
    }
    if (editTexture) {
        require(texture == null || profileTextures.any { it.first == texture })
        if (texture != base.text("solid_food_texture_stage")) put("solid_food_texture_stage", texture?.let(::JsonPrimitive) ?: JsonNull)
    }
}

/**
 * Passing before as the archive's now excludes later meals. Meals with any recorded reaction are
 * dropped, and the newest meal of each distinct food set is kept, up to five.
 */
fun recentFoodMeals(
    events: List<CloudEvent>,
    babyId: String,
    before: Instant,
    excluding: String? = null
) = foodArchive(events, babyId, before).meals
    .filter { it.id != excluding && it.timestamp < before && it.data.solidMealHasKnownDate() &&
        !it.data.hasRecordedFoodReaction() && it.data.foodItems().none { item -> item.flag("had_reaction") == true } }
    .sortedByDescending { it.timestamp }
    .distinctBy { meal -> meal.data.foodItems().map(::foodArchiveIdentity).distinct().sorted().joinToString("\u001F") }
    .take(5)

/**
 * The key joins the source id with fresh catalog items, one per food with unknown foods dropped,
 * plus texture and amount. Re-logging identical content gives the same key.
 */
fun foodReuseContentKey(source: CloudEvent) = "${source.id}:" + buildJsonObject {
    put("food_items", JsonArray(
        source.data.foodItems()
            .distinctBy(::foodArchiveIdentity)
            .mapNotNull { SolidFoodCatalog.definition(it)?.newFoodItem() }
    ))
    listOf("texture", "amount_description").forEach { put(it, source.data[it] ?: JsonNull) }
}

fun foodReuseData(source: CloudEvent, history: List<CloudEvent>, babyId: String, before: Instant): JsonObject {
    require(source.babyId == babyId && source.type == "feeding" &&
        source.data.feedingKind() == "solid" && !source.deleted)
    // Older versions of the source are removed from the history before the archive is built.
    val archive = foodArchive(history.filterNot { it.id == source.id && it.version < source.version }, babyId, before)
    val foods = source.data.foodItems().distinctBy(::foodArchiveIdentity).mapNotNull { item ->
        val definition = SolidFoodCatalog.definition(item) ?: return@mapNotNull null
        val current = definition.newFoodItem()
        val story = archive.foods.find { it.key == foodArchiveIdentity(item) }
        val attempt = story?.attempts ?: 0
        JsonObject(current + mapOf(
            "is_new" to JsonPrimitive(false),
            "attempt_number" to if (attempt > 0) JsonPrimitive((attempt + 1).coerceIn(2, 3)) else JsonNull,
            "date_known" to JsonPrimitive(true)
        ))
    }
    return buildJsonObject {
        put("food_items", JsonArray(foods))
        put("is_new_food", JsonNull); put("attempt_number", JsonNull)
        put("date_known", true)
        listOf("texture", "amount_description").forEach { put(it, source.data[it] ?: JsonNull) }
        put("meal_role", JsonNull); put("water_ml", JsonNull)
        // The copy starts with no reaction, no notes, no meal role and no water amount.
        put("reaction_tags", JsonArray(listOf(JsonPrimitive("none")))); put("reaction_notes", JsonNull)
    }
}
