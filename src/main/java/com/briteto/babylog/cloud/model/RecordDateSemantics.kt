/*
 * Decides whether an event's record date is known by reading optional date_known flags in its JSON
 * data. A missing or non-boolean flag counts as known; only solid feedings look inside food_items.
 */
package com.briteto.babylog.cloud.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

fun CloudEvent.hasKnownRecordDate(): Boolean = when (type) {
    "feeding" -> feedingKind(data) != "solid" || solidMealHasKnownDate(data)
    "milestone", "vaccine" ->
        (data["date_known"] as? JsonPrimitive)?.booleanOrNull != false
    else -> true
}

fun solidMealHasKnownDate(data: JsonObject): Boolean {
    if ((data["date_known"] as? JsonPrimitive)?.booleanOrNull == false) return false
    val items = data["food_items"] as? JsonArray ?: return true
    // An empty food_items array means unknown; otherwise one item not flagged false is enough.
    return items.isNotEmpty() && items.any { element ->
        val item = element as? JsonObject
        (item?.get("date_known") as? JsonPrimitive)?.booleanOrNull != false
    }
}
/**
 * JvmName keeps this extension from clashing with the top-level function, since both compile to a
 * static method taking one JsonObject.
 */
@JvmName("solidMealHasKnownDateOf") fun JsonObject.solidMealHasKnownDate(): Boolean = solidMealHasKnownDate(this)
