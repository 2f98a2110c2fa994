/*
 * Converts stored account JSON between a bare babies array and a version-1 wrapper object that
 * also records a selected baby id. accountWithSelection writes the wrapper, and accountBabies and
 * accountSelection read it back. The readers reject any other version through require, which
 * throws IllegalArgumentException.
 */
package com.briteto.babylog.cloud.data

import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.model.text
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

// Accepts either a bare babies array or a versioned object wrapping it.
internal fun accountBabies(raw: String): String {
    val value = Json.parseToJsonElement(raw)
    if (value is JsonObject) {
        // A missing or non-integer version also fails here.
        require(
            value["local_selection_version"]?.let { it.jsonPrimitive.intOrNull } == 1,
        )
        // getValue throws if babies is absent, and the array is re-serialized rather than returned
        // as raw text.
        return value.getValue("babies").jsonArray.toString()
    }
    // Any other JSON kind, such as a string or number, fails.
    require(value is JsonArray)
    return raw
}

internal fun accountSelection(raw: String?): String? {
    // Null input or a bare array means there is no stored selection.
    val value = raw?.let { Json.parseToJsonElement(it) } as? JsonObject ?: return null
    require(value["local_selection_version"]?.let { it.jsonPrimitive.intOrNull } == 1)
    // An id that canonicalId rejects becomes null instead of propagating the failure.
    return value.text("selected_baby_id")?.let { runCatching { canonicalId(it) }.getOrNull() }
}

internal fun accountWithSelection(babies: String, selected: String?): String {
    if (selected == null) return babies
    // Unlike accountSelection, an invalid id throws here.
    val target = canonicalId(selected)
    val array = Json.parseToJsonElement(babies).jsonArray
    // jsonObject throws on a non-object entry, and an entry without an id never matches.
    val known = array.any { it.jsonObject.text("id")?.equals(target, ignoreCase = true) == true }
    // A selection not found among the babies is dropped, and the plain array is kept.
    return if (!known) babies
    else buildJsonObject {
        put("local_selection_version", 1)
        put("babies", array)
        put("selected_baby_id", target)
    }.toString()
}
