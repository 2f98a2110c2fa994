/*
 * Turns a pending feeding backfill into a flat JSON string and back again, so that its id, form
 * key and event draft can be stored as text.
 */
package com.briteto.babylog.cloud.food

import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.model.obj
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.model.text
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

data class FoodBackfillSubmission(
    val id: String,
    val formKey: String,
    val draft: CoreEventDraft,
) {
    fun encode(): String =
        buildJsonObject {
            put("id", id)
            put("form_key", formKey)
            // The instant is written in the ISO-8601 form from Instant.toString, and decode passes
            // that text to parseCloudInstant.
            put("timestamp", draft.timestamp.toString())
            put("data", draft.data)
            // Null notes are written as an explicit JSON null instead of leaving the key out.
            put("notes", draft.notes?.let { JsonPrimitive(it) } ?: JsonNull)
        }.toString()

    /**
     * Every field is hidden so that ids, notes and event data do not reach logs.
     */
    override fun toString(): String = "FoodBackfillSubmission(contents=redacted)"

    companion object {
        /**
         * Throws if the text is not a JSON object or if id, form_key, timestamp or data is
         * missing. The type is always set to feeding because encode never stores it.
         */
        fun decode(value: String): FoodBackfillSubmission {
            val root = Json.parseToJsonElement(value).jsonObject
            return FoodBackfillSubmission(
                id = requireNotNull(root.text("id")).canonicalId(),
                formKey = requireNotNull(root.text("form_key")),
                draft =
                    CoreEventDraft(
                        type = "feeding",
                        timestamp = parseCloudInstant(requireNotNull(root.text("timestamp"))),
                        data = requireNotNull(root.obj("data")),
                        notes = root.text("notes"),
                    ),
            )
        }
    }
}
