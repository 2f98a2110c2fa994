/*
 * Works out which event categories a baby's home screen tracks from its raw JSON, falling back to
 * all defaults when the list is absent, null or empty.
 */
package com.briteto.babylog.cloud.ui

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object HomeTrackingPolicy {
    val defaults = setOf("feeding", "sleep", "diaper", "medication", "symptom", "vaccine", "measurement", "milestone", "custom")
    /**
     * Folds subtypes into a parent category; unrecognised types pass through unchanged.
     */
    fun scope(type: String) = when(type) { "water","solid"->"feeding"; "temperature"->"symptom"; "bath"->"custom"; else->type }
    fun enabled(rawBaby: JsonObject): Set<String> {
        val element = rawBaby["tracking_event_types"]
        if (element == null || element == JsonNull) return defaults
        val array = element as? JsonArray ?: return emptySet()
        if (array.isEmpty()) return defaults
        // Non-string entries are skipped, so ["bath", 3, "x"] yields {"custom"}.
        return array.mapNotNull { (it as? JsonPrimitive)?.takeIf{primitive->primitive.isString}?.content }.map(::scope).filter{it in defaults}.toSet()
    }
}
