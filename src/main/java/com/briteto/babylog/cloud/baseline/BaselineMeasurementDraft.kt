/*
 * Turns free-text measurement fields into growth JSON, accepting comma decimals and rejecting
 * anything that is not a positive finite number.
 */
package com.briteto.babylog.cloud.baseline

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class BaselineMeasurementDraft(
    val weight: String = "",
    val height: String = "",
    val head: String = ""
) {
    private fun number(value: String): Double? {
        val trimmed = value.trim().replace(',', '.')
        val parsed = trimmed.takeIf { it.isNotEmpty() }?.toDoubleOrNull()
        // Example: " 3,5 " parses as 3.5, while "0", "-1", "NaN" or "abc" give null.
        return parsed?.takeIf { it.isFinite() && it > 0.0 }
    }

    val invalid: Boolean
        get() = listOf(weight, height, head).any { it.isNotBlank() && number(it) == null }

    fun data(source: String): JsonObject? {
        if (invalid) {
            throw IllegalArgumentException("测量值请填写大于0的数字")
        }
        val values = listOf(
            "weight_kg" to number(weight),
            "height_cm" to number(height),
            "head_circumference_cm" to number(head)
        )
        // Blank fields are skipped rather than invalid, so an all-blank draft yields null instead
        // of an object holding only the source.
        if (values.none { it.second != null }) {
            return null
        }
        return buildJsonObject {
            values.forEach { (key, value) -> value?.let { put(key, it) } }
            put("measurement_source", source)
        }
    }
}
