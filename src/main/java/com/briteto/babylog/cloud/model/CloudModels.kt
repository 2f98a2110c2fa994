/*
 * Shared helpers for the cloud models: reading primitive text or nested objects from JSON, turning
 * ids into canonical UUID strings, and deep-merging JSON patches.
 */
package com.briteto.babylog.cloud.model

import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

internal fun JsonObject.text(key: String): String? =
    (this[key] as? JsonPrimitive)?.contentOrNull
@JvmName("textOf") internal fun text(json: JsonObject, key: String): String? = json.text(key)
internal fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

/**
 * Throws on a string that is not a UUID, and returns the standard lowercase form.
 */
internal fun canonicalId(value: String): String = UUID.fromString(value).toString()
@JvmName("canonicalIdOf") internal fun String.canonicalId(): String = canonicalId(this)

internal fun mergeCloudJson(base: JsonObject, patch: JsonObject): JsonObject {
    val result = base.toMutableMap()
    patch.forEach { (key, value) ->
        result[key] = if (value is JsonObject && result[key] is JsonObject)
            mergeCloudJson(result[key] as JsonObject, value) else value
    }
    return JsonObject(result)
}
