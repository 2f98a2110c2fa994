/*
 * Saves widget privacy settings as a small JSON file per environment in no-backup storage. The
 * file is named by the environment's hash, so each environment keeps separate settings. Reads and
 * writes share one lock per instance, and a missing or unreadable file yields defaults.
 */
package com.briteto.babylog.widget

import android.content.Context
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class WidgetPrivacyStore(
    private val rootDir: File,
    private val environment: String,
) {
    constructor(context: Context, environment: String) : this(
        File(context.applicationContext.noBackupFilesDir, "widgets-v1"),
        environment,
    )

    /**
     * Resolves to rootDir/privacy/<64 hex>.json and is rebuilt on each access.
     */
    private val file: File get() = File(rootDir, "privacy/${widgetHash(environment)}.json")

    fun read(): WidgetPrivacySettings = synchronized(ioLock) {
        val text = AtomicWidgetFileIo.readText(file) ?: return WidgetPrivacySettings()
        // Bad JSON or a non-object root returns defaults instead of throwing.
        runCatching {
            val json = Json.parseToJsonElement(text).jsonObject
            // Missing or mistyped fields default one by one: mode to DETAILED, hide_baby_name to
            // false.
            WidgetPrivacySettings(
                mode = WidgetPrivacyMode.fromWire((json["mode"] as? JsonPrimitive)?.contentOrNull),
                hideBabyName = (json["hide_baby_name"] as? JsonPrimitive)?.booleanOrNull ?: false,
            )
        }.getOrDefault(WidgetPrivacySettings())
    }

    fun write(settings: WidgetPrivacySettings) = synchronized(ioLock) {
        val json = buildJsonObject {
            put("mode", settings.mode.wire)
            put("hide_baby_name", settings.hideBabyName)
        }
        AtomicWidgetFileIo.writeText(file, json.toString())
    }

    /**
     * Set at construction, before any method can use it.
     */
    private val ioLock = Any()

}
