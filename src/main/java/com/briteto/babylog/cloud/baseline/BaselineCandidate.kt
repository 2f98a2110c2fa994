/*
 * Holds one proposed baseline record: a key, record type, title and JSON data.
 */
package com.briteto.babylog.cloud.baseline

import kotlinx.serialization.json.JsonObject

data class BaselineCandidate(
    val key: String,
    val type: String,
    val title: String,
    val data: JsonObject
)
