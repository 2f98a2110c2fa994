/*
 * Decodes a baby row from cloud JSON, requiring id, name, birth_date and user_id, turning both ids
 * into canonical UUID strings and keeping the whole row for fields read later.
 */
package com.briteto.babylog.cloud.model

import kotlinx.serialization.json.JsonObject

data class CloudBaby(
    val id: String,
    val name: String,
    val birthDate: String,
    val ownerId: String,
    val raw: JsonObject,
) {
    /**
     * A missing key or a JSON null falls back to "all".
     */
    val diaperScope: String get() = raw.text("diaper_tracking_scope") ?: "all"

    companion object {
        fun decode(row: JsonObject): CloudBaby {
            val id = canonicalId(requireNotNull(row.text("id")))
            val name = requireNotNull(row.text("name"))
            val birthDate = requireNotNull(row.text("birth_date"))
            // The result is discarded; this call only checks the date, so a bad date throws before
            // any object is built.
            parseCloudBirthDate(birthDate)
            return CloudBaby(
                id = id,
                name = name,
                birthDate = birthDate,
                ownerId = canonicalId(requireNotNull(row.text("user_id"))),
                raw = row,
            )
        }
    }
}
