package com.briteto.babylog.reminders

import android.content.Context
import android.content.SharedPreferences
import com.briteto.babylog.cloud.model.parseCloudInstant
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal class ReminderStore(context: Context, environment: String) {
    /**
     * Each environment uses its own preferences file, named from the environment's hash.
     */
    private val prefs = context.getSharedPreferences("reminders_${reminderHash(environment)}", Context.MODE_PRIVATE)

    /**
     * If nothing has been saved yet, this returns an empty list.
     */
    fun entries(): List<ReminderEntry> = prefs.getString(KEY_ENTRIES, null)?.let(::decodeReminderEntries)
        ?: emptyList()

    fun save(entries: List<ReminderEntry>) {
        // commit() writes synchronously and returns false on failure, so a failed write throws
        // instead of silently dropping entries.
        check(prefs.edit().putString(KEY_ENTRIES, encodeReminderEntries(entries)).commit()) {
            "reminder_storage_failed"
        }
    }

    fun clear() {
        // This removes both the entries and the supplement settings, since they share this file.
        check(prefs.edit().clear().commit()) { "reminder_storage_failed" }
    }

    fun supplementSettings(): List<SupplementReminderPreference> =
        prefs.getString(KEY_SUPPLEMENT_SETTINGS, null)
            ?.let(::decodeSupplementReminderPreferences)
            .orEmpty()

    fun saveSupplementSettings(settings: List<SupplementReminderPreference>) {
        check(prefs.edit().putString(KEY_SUPPLEMENT_SETTINGS, encodeSupplementReminderPreferences(settings)).commit()) {
            "reminder_storage_failed"
        }
    }

    private companion object {
        const val KEY_ENTRIES = "entries"
        const val KEY_SUPPLEMENT_SETTINGS = "supplement_settings"
    }
}

/*
 * Validates, serializes and names stored reminder entries. decodeReminderEntries and
 * encodeReminderEntries convert between a JSON array string and ReminderEntry lists, and decoding
 * throws on any malformed entry. reminderHash produces the 64-character lowercase hex digests used
 * for work names, the same shape that decoding requires of account and session hashes.
 */
fun validateReminderResource(kind: ReminderKind, resourceId: String?,
                             resourceRevision: String?) {
    // Vaccine and supplement reminders need a resource id in canonical UUID text and a revision
    // that parseCloudInstant accepts. The UUID round trip rejects uppercase or otherwise
    // non-canonical text. Every other kind must carry neither value.
    if (kind in setOf(ReminderKind.VACCINE, ReminderKind.SUPPLEMENT)) {
        require(resourceId != null &&
                runCatching { UUID.fromString(resourceId).toString() }.getOrNull() == resourceId) {
            "invalid_reminder_resource"
        }
        require(resourceRevision != null && runCatching { parseCloudInstant(resourceRevision) }.isSuccess) {
            "invalid_reminder_revision"
        }
    } else require(resourceId == null && resourceRevision == null)
}

// The work name is the SHA-256 hex digest of the reminder's identity fields.
fun reminderWorkName(account: String, session: String, baby: String,
                     kind: ReminderKind, resourceId: String?) = "babylog-reminder-" +
    reminderHash("$account|$session|$baby|${kind.name}${resourceId?.let { "|$it" }.orEmpty()}")

/**
 * A null resourceId matches only entries that have no resource, so kinds without resources match
 * by kind alone.
 */
fun ReminderEntry.targets(kind: ReminderKind, resourceId: String?) =
    this.kind == kind && this.resourceId == resourceId

/**
 * One malformed entry aborts the whole decode with an exception instead of being skipped. The id
 * and baby fields are rewritten to canonical UUID text.
 */
fun decodeReminderEntries(saved: String): List<ReminderEntry> =
    Json.parseToJsonElement(saved).jsonArray.map {
        val obj = it.jsonObject
        val at = requireNotNull(runCatching { parseCloudInstant(obj.required("at")) }.getOrNull()) {
            "invalid_reminder_time"
        }
        val entry = ReminderEntry(UUID.fromString(obj.required("id")).toString(),
            obj.required("account"), obj.required("session"),
            UUID.fromString(obj.required("baby")).toString(),
            ReminderKind.valueOf(obj.required("kind")), at,
            ReminderStatus.valueOf(obj.required("status")),
            obj.optional("resource_id"), obj.optional("resource_revision"))
        // Account and session must have the shape of reminderHash output: exactly 64 lowercase hex
        // characters.
        require(entry.accountHash.matches(Regex("[a-f0-9]{64}")) &&
            entry.sessionHash.matches(Regex("[a-f0-9]{64}")))
        entry
    }.also {
        // Limits the list to 3000 entries and rejects duplicate ids anywhere in the array.
        require(it.size <= 3000 && it.map(ReminderEntry::id).distinct().size == it.size)
    }

private fun JsonObject.required(key: String) = getValue(key).jsonPrimitive.content

/**
 * A missing key or JSON null gives null. A number or boolean fails the requirement instead of
 * being read as text.
 */
private fun JsonObject.optional(key: String): String? {
    val value = this[key]
    if (value == null || value is JsonNull) return null
    require(value is JsonPrimitive && value.isString)
    return value.content
}

fun encodeReminderEntries(entries: List<ReminderEntry>) = JsonArray(entries.map {
    buildJsonObject {
        put("id", it.id); put("account", it.accountHash); put("session", it.sessionHash)
        put("baby", it.babyId); put("kind", it.kind.name); put("at", it.at.toString())
        put("status", it.status.name)
        // Null resource fields are left out, and optional reads them back as null.
        it.resourceId?.let { value -> put("resource_id", value) }
        it.resourceRevision?.let { value -> put("resource_revision", value) }
    }
}).toString()

/**
 * Hashes the UTF-8 bytes, and each of the 32 digest bytes becomes two lowercase hex digits, giving
 * 64 characters.
 */
fun reminderHash(value: String) =
    MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
