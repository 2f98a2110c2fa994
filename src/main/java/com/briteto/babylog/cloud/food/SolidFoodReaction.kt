/*
 * Reads reaction details from a solid-food event's JSON data. The tag list comes only from string
 * entries of the "reaction_tags" array, with "none" dropped. Both checks build on that list, and
 * the second also accepts non-blank "reaction_notes" text. The extension forms forward to the same
 * functions.
 */
package com.briteto.babylog.cloud.food

import com.briteto.babylog.cloud.model.text
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** String reaction tags from the event data, excluding "none". */
fun foodReactionTags(data: JsonObject): List<String> =
    (data["reaction_tags"] as? JsonArray)
        ?.mapNotNull { (it as? JsonPrimitive)?.takeIf { primitive -> primitive.isString }?.contentOrNull }
        ?.filter { it != "none" }
        ?: emptyList()

/**
 * A missing or non-array "reaction_tags" gives false, and so does ["none", 3], since 3 is not a
 * string and "none" is filtered out.
 */
fun hasFoodReactionTag(data: JsonObject): Boolean = foodReactionTags(data).isNotEmpty()

/** True if the event has reaction tags or a non-blank free-text reaction note. */
fun hasRecordedFoodReaction(data: JsonObject): Boolean =
    hasFoodReactionTag(data) || !text(data, "reaction_notes").isNullOrBlank()

/**
 * JvmName is needed because on the JVM each extension would have the same name and JsonObject
 * parameter as its top-level counterpart.
 */
@JvmName("foodReactionTagsOf") fun JsonObject.foodReactionTags(): List<String> = foodReactionTags(this)
@JvmName("hasFoodReactionTagOf") fun JsonObject.hasFoodReactionTag(): Boolean = hasFoodReactionTag(this)
@JvmName("hasRecordedFoodReactionOf") fun JsonObject.hasRecordedFoodReaction(): Boolean = hasRecordedFoodReaction(this)
