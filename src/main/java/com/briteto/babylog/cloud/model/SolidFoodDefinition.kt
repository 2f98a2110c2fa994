/*
 * Describes one solid food and builds its JSON entry through newFoodItem; aliases,
 * recommendationState, isRecordable and contentVersion never reach that JSON.
 */
package com.briteto.babylog.cloud.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class SolidFoodDefinition(
    val id: String,
    val name: String,
    val aliases: List<String>,
    val category: String,
    val allergen: String?,
    val isIronRich: Boolean = false,
    val isProteinRich: Boolean = false,
    val isCustom: Boolean = false,
    val recommendationState: String = "recordOnly",
    val isRecordable: Boolean = true,
    val contentVersion: Int = 1,
) {
    fun newFoodItem(): JsonObject = buildJsonObject {
        put("id", id)
        put("name", name)
        put("category", category)
        allergen?.let { put("allergen", it) }
        // A null allergen leaves out the allergen key above and writes false here; any non-null
        // allergen writes true.
        put("is_common_allergen", allergen != null)
        put("is_iron_rich", isIronRich)
        put("is_protein_rich", isProteinRich)
        put("is_custom", isCustom)
    }
}
