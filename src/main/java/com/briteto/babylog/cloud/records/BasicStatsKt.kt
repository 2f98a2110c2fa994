package com.briteto.babylog.cloud.records

import com.briteto.babylog.cloud.model.text
import kotlinx.serialization.json.JsonObject

/**
 * Precedence is feed_type, then type, then feeding_kind; a missing or unrecognised feeding_kind
 * falls back to formula.
 */
internal fun feedType(data: JsonObject): String =
    text(data,"feed_type") ?: text(data,"type") ?: when (text(data,"feeding_kind")) {
        "solid" -> "solid"; "water" -> "water"; else -> "formula"
    }

// A non-blank feeding_kind decides on its own; otherwise anything but solid or water counts as milk.
fun isMilkFeeding(data: JsonObject): Boolean = when (text(data,"feeding_kind")?.trim()?.takeIf { it.isNotEmpty() }) {
    "milk" -> true
    null -> feedType(data) !in setOf("solid", "water")
    else -> false
}
