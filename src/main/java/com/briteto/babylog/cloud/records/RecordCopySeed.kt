/*
 * Holds the type, time, JSON data and optional notes of a record to copy.
 */
package com.briteto.babylog.cloud.records

import java.time.Instant
import kotlinx.serialization.json.JsonObject

data class RecordCopySeed(
    val type: String,
    val timestamp: Instant,
    val data: JsonObject,
    val notes: String?
)
