/*
 * Reads the shared settings revision from a raw baby object and holds the message used by
 * SharedSettingsUnavailable.
 */
@file:JvmName("SharedSettingsCasKt")

package com.briteto.babylog.cloud.settings

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

const val sharedSettingsUnavailableMessage = "\u6682\u65f6\u65e0\u6cd5\u4fee\u6539\u5171\u4eab\u8bbe\u7f6e\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002"

fun sharedSettingsRevision(raw: JsonObject): Long? {
    val primitive = raw["shared_settings_revision"] as? JsonPrimitive ?: return null
    // Only an unquoted non-negative integer without leading zeros passes; digits beyond the Long
    // range make toLongOrNull return null.
    if (primitive.isString || !Regex("0|[1-9][0-9]*").matches(primitive.content)) return null
    return primitive.content.toLongOrNull()?.takeIf { it >= 0L }
}
@JvmName("sharedSettingsRevisionOf") fun JsonObject.sharedSettingsRevision(): Long? = sharedSettingsRevision(this)
