/*
 * Checks and reads the JSON payload attached to medication and feeding records. feedingKind sorts
 * a feeding into milk, water or solid, and optionalNumber and foodItems pull typed values out,
 * throwing on malformed input. additionalDataEditable runs checks inside runCatching to give a
 * yes/no answer. validateAdditionalData throws with user-facing messages instead. Most of its
 * rules compare the edited object with the base object, so stored values that are unchanged pass
 * even if they break the current limits.
 */
package com.briteto.babylog.cloud.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * A non-blank feeding_kind (after trim) wins. Otherwise feed_type is used, and type is read only
 * when feed_type is null. Any other or missing value gives "milk", so {"feed_type":"formula"}
 * yields "milk".
 */
fun feedingKind(data: JsonObject): String =
    text(data, "feeding_kind")?.trim()?.takeIf { it.isNotBlank() }
        ?: when (text(data, "feed_type") ?: text(data, "type")) {
            "solid" -> "solid"
            "water" -> "water"
            else -> "milk"
        }
/**
 * JvmName keeps this extension and the top-level function, which both take one JsonObject, from
 * clashing as JVM static methods.
 */
@JvmName("feedingKindOf") fun JsonObject.feedingKind(): String = feedingKind(this)

/**
 * A missing key or JSON null gives null. Any other value must be a non-string finite number, so
 * "5" as a string, true or NaN fails the require.
 */
fun JsonObject.optionalNumber(key: String): Double? {
    val element = this[key] ?: return null
    if (element is JsonNull) return null
    val number = (element as? JsonPrimitive)
        ?.takeUnless { it.isString }
        ?.doubleOrNull
        ?.takeIf { it.isFinite() }
    require(number != null) { "请填写有效数字" }
    return number
}

/**
 * A missing key or null gives an empty list. A non-array fails through error(), and any element
 * that is not an object fails requireNotNull.
 */
fun JsonObject.foodItems(): List<JsonObject> {
    val element = this["food_items"] ?: return emptyList()
    if (element is JsonNull) return emptyList()
    return (element as? JsonArray)?.map { requireNotNull(it as? JsonObject) }
        ?: error("invalid_food_items")
}
@JvmName("foodItemsOf") fun foodItems(data: JsonObject): List<JsonObject> = data.foodItems()

/**
 * Any exception from the requires or helpers becomes false. Milk feedings and all other types
 * return false.
 */
fun additionalDataEditable(type: String, data: JsonObject): Boolean = runCatching {
    // These keys must be absent, null or JSON strings for every type.
    require(listOf("name", "unit", "amount_description").all { data[it]?.isStringOrNull() ?: true })
    if (type == "medication") {
        require(!text(data, "name").isNullOrBlank())
        val amount = data.optionalNumber("amount")
        val unit = text(data, "unit")
        require(amount == null || (amount > 0 && !unit.isNullOrBlank()))
        true
    } else if (type == "feeding" && feedingKind(data) in setOf("water", "solid")) {
        // water_ml is optional, but when present it must be above zero.
        require(data.optionalNumber("water_ml")?.let { it > 0 } ?: true)
        if (feedingKind(data) == "water") {
            require(data.optionalNumber("water_ml") != null || !text(data, "amount_description").isNullOrBlank())
        } else {
            val foods = data.foodItems()
            require(foods.isNotEmpty())
            require(foods.all { it["name"].isStringOrNull() && !text(it, "name").isNullOrBlank() })
        }
        true
    } else {
        false
    }
}.getOrDefault(false)

private fun JsonElement?.isStringOrNull() = this == null || this is JsonNull || (this is JsonPrimitive && isString)

/**
 * Length is counted in code points, so an emoji counts as one. There is nothing to check when text
 * returns null.
 */
private fun textLimit(data: JsonObject, original: JsonObject?, key: String, limit: Int) {
    val value = text(data, key) ?: return
    // 历史记录保留原样；只有本次编辑新增或改变的值才执行字数限制。
    require(data[key] == original?.get(key) || value.codePointCount(0, value.length) <= limit) {
        "填写内容过长，请缩短后保存"
    }
}

/**
 * base is the stored version being edited, or null for a new record. Types other than medication
 * and feeding pass without checks, and so do milk feedings.
 */
fun validateAdditionalData(type: String, value: JsonObject, base: JsonObject?) {
    if (type == "medication") {
        require(!text(value, "name").isNullOrBlank()) { "请填写补剂名称" }
        textLimit(value, base, "name", 64)
        textLimit(value, base, "unit", 32)
        val amount = value.optionalNumber("amount")
        if (amount != null) {
            require(amount > 0) { "用量需要大于0" }
            require(!text(value, "unit").isNullOrBlank()) { "请填写用量单位" }
        }
        // A record linked to a regular medication must keep exactly the same name element as its
        // base.
        if (base != null && text(base, "regular_medication_id") != null) {
            require(value["name"] == base["name"]) { "已关联计划的记录请保留原名称" }
        }
        return
    }
    if (type != "feeding") return
    if (feedingKind(value) == "water") {
        // `!= false` lets a missing amount through but rejects 0 or negative values.
        require(value.optionalNumber("water_ml")?.let { it > 0 } != false) { "水量需要大于0" }
        require(value.optionalNumber("water_ml") != null || !text(value, "amount_description").isNullOrBlank()) { "请填写水量或大致水量" }
        textLimit(value, base, "amount_description", 32)
        return
    }
    if (feedingKind(value) != "solid") return
    val foods = value.foodItems()
    require(foods.isNotEmpty()) { "请至少添加一种食材" }
    val originalFoods = base?.foodItems().orEmpty()
    foods.forEach { food ->
        val name = text(food, "name").orEmpty()
        require(name.isNotBlank()) { "请填写食材名称" }
        // 有 id 时按 id 匹配原食材，否则按名称匹配
        val originalFood = originalFoods.firstOrNull {
            // A food with no id is matched by name, so a renamed food finds no original and its
            // new name must meet the 24 limit.
            if (text(it, "id") != null) text(it, "id") == text(food, "id") else text(it, "name") == text(food, "name")
        }
        require(name == originalFood?.let { text(it, "name") } || name.codePointCount(0, name.length) <= 24) {
            "食材名称请控制在24字以内"
        }
        // Unless unchanged, attempt_number must be absent, null, or a non-string integer from 1 to
        // 3. So 4 and "2" both fail.
        require(food["attempt_number"] == originalFood?.get("attempt_number") || food["attempt_number"].let { element ->
            val number = (element as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull
            element == null || element is JsonNull || number in 1..3
        }) { "尝试次数请选择第1次、第2次或第3次及以上" }
        // These flags must be non-string booleans, null or absent, unless unchanged. This require
        // gives no custom message.
        listOf("is_new", "date_known", "had_reaction").forEach { key ->
            require(food[key] == originalFood?.get(key) || food[key].let { element ->
                element == null || element is JsonNull || (element as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull != null
            })
        }
    }
    textLimit(value, base, "amount_description", 32)
    textLimit(value, base, "reaction_notes", 120)
    require(value.optionalNumber("water_ml")?.let { it > 0 } != false) { "同餐水量需要大于0" }
    val allowedTextures = setOf("puree", "mash", "softPieces", "fingerFood", "liquid", "other")
    val texture = text(value, "texture")
    require(value["texture"] == base?.get("texture") || texture == null || texture in allowedTextures) { "请重新选择质地" }
    val allowedMealRoles = setOf("mainMeal", "snack")
    val mealRole = text(value, "meal_role")
    require(value["meal_role"] == base?.get("meal_role") || mealRole == null || mealRole in allowedMealRoles) { "请重新选择餐次" }
    val allowedReactions = setOf("none", "rash", "vomiting", "diarrhea", "coughWheeze", "swelling", "bloodStool", "other")
    // Tags already in the base array are kept. New tags must be strings from allowedReactions, and
    // a non-array fails unless it is unchanged.
    require(value["reaction_tags"] == base?.get("reaction_tags") || value["reaction_tags"] == null || value["reaction_tags"] is JsonNull || (
        value["reaction_tags"] is JsonArray && (base?.get("reaction_tags") as? JsonArray)?.toList().orEmpty()
            .let { old -> (value["reaction_tags"] as JsonArray).all { it in old || ((it as? JsonPrimitive)?.takeIf { p -> p.isString }?.contentOrNull in allowedReactions) } }
        )) { "请重新选择观察情况" }
}
