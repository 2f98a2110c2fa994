/*
 * Declares storage for a pending supplement request per scope, along with the helpers that key,
 * wrap and check what gets stored. Keys are SHA-256 hex strings of the environment, user id,
 * session id and, for receipts, the baby id. envelope wraps a request together with its local
 * reminder and an optional default-adjustment flag. decodePending and decodeReminder read that
 * text back, and each first runs it through validated against the scope. supplementRequestStore
 * picks a preferences-backed store when a Context is given and an in-memory one otherwise.
 */
package com.briteto.babylog.cloud.supplements

import com.briteto.babylog.cloud.data.CloudIdentity
import kotlinx.serialization.json.JsonObject
import android.content.Context
import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.model.text
import java.security.MessageDigest
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

interface SupplementRequestStore {
    fun read(scope: SupplementScope): JsonObject?
    fun write(scope: SupplementScope, request: JsonObject)
    fun clearAccount(environment: String, identity: CloudIdentity)
    fun clear(scope: SupplementScope)
    fun clearIfMatching(scope: SupplementScope, expected: SupplementPendingRequest): Boolean

    /**
     * Only the scope's environment and identity are passed on, so the entries for every baby of
     * that account are affected.
     */
    fun clearAccount(scope: SupplementScope) = clearAccount(scope.environment, scope.identity)

    /**
     * clear takes a whole scope, so one is built with 0L as its last argument; receiptKey, for
     * one, reads only environment, identity and babyId.
     */
    fun clearBaby(environment: String, identity: CloudIdentity, babyId: String) = clear(
        SupplementScope(environment, identity, babyId, 0L),
    )

    fun writeIfCurrent(
        scope: SupplementScope,
        request: JsonObject,
        isCurrent: () -> Boolean,
    ): Boolean {
        // Returns false without writing when isCurrent reports false, so callers can tell a
        // skipped write from a stored one.
        if (!isCurrent()) return false
        write(scope, request)
        return true
    }

    fun writeWithReminderIfCurrent(
        scope: SupplementScope,
        request: JsonObject,
        reminder: SupplementReminderIntent,
        defaultAdjustment: Boolean = false,
        isCurrent: () -> Boolean,
    ): Boolean

    /**
     * The default is null, so a store that does not override this reports no reminder intent.
     */
    fun reminderIntent(scope: SupplementScope): SupplementReminderIntent? = null

    fun readPending(scope: SupplementScope): SupplementPendingRequest?
}

/**
 * Hex-encodes the SHA-256 digest of the UTF-8 bytes, which gives 64 lowercase characters per
 * value.
 */
internal fun fingerprint(value: String): String =
    MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        .joinToString("") { "%02x".format(it) }

/**
 * The trailing underscore separates the account part from the baby hash that receiptKey appends,
 * so every receipt key for one account starts with the same string.
 */
internal fun accountKey(environment: String, identity: CloudIdentity): String =
    "${fingerprint(environment)}_${fingerprint(identity.userId)}_${fingerprint(identity.sessionId)}_"

private fun accountKey(scope: SupplementScope): String =
    accountKey(scope.environment, scope.identity)

internal fun receiptKey(scope: SupplementScope): String =
    accountKey(scope) + fingerprint(scope.babyId)

// Accepts either a bare request or an envelope holding it under "request".
internal fun validated(scope: SupplementScope, raw: String): JsonObject =
    run {
        // Caps the stored text at 1 MiB of UTF-8 before parsing it.
        require(raw.toByteArray().size <= 1_048_576)
        val container = Json.parseToJsonElement(raw).jsonObject
        val request = (container["request"] as? JsonObject) ?: container
        // A request stored for another baby fails here instead of being returned under this scope.
        require(request.text("baby_id") == scope.babyId)
        // Ids must already be canonical: canonicalId of the stored value has to equal that value
        // unchanged.
        require(canonicalId(requireNotNull(request.text("request_id"))) == request.text("request_id"))
        require(canonicalId(requireNotNull(request.text("medication_id"))) == request.text("medication_id"))
        val operation = request.text("operation")
        require(operation in setOf("create", "adjust", "end"))
        // A quoted revision such as "3" is rejected, as is any non-integer; 0 is the smallest
        // value accepted.
        val revision = (request["expected_revision"] as? JsonPrimitive)?.takeUnless { it.isString }
            ?.longOrNull
        require(revision != null && revision >= 0)
        // effective_from and time_zone are parsed only so that malformed values throw; ZoneId.of
        // throws for an unknown zone id.
        parseCloudInstant(requireNotNull(request.text("effective_from")))
        ZoneId.of(requireNotNull(request.text("time_zone")))
        // An end request may omit snapshot, but create and adjust need it as a JSON object.
        if (operation != "end") {
            require(request["snapshot"] is JsonObject)
        }
        request
    }

/**
 * Builds the stored text from the request, an optional default_adjustment flag and a
 * local_reminder object. In local_reminder, remove is true exactly when the setting is null, and
 * enabled and time are written only when a setting is present.
 */
internal fun envelope(
    request: JsonObject,
    reminder: SupplementReminderIntent,
    defaultAdjustment: Boolean,
): String = buildJsonObject {
    // The reminder's ids must match the request's request_id and medication_id, or the envelope is
    // not built.
    require(reminder.requestId == request.text("request_id")
            && reminder.planId == request.text("medication_id"))
    put("request", request)
    // Only adjust requests may carry the flag; when it is false the key is left out rather than
    // written as false.
    if (defaultAdjustment) {
        require(request.text("operation") == SupplementPlanOperation.ADJUST.wireValue)
        put("default_adjustment", true)
    }
    put("local_reminder", buildJsonObject {
        put("request_id", reminder.requestId)
        put("plan_id", reminder.planId)
        put("remove", reminder.setting == null)
        reminder.setting?.let {
            put("enabled", it.enabled)
            // LocalTime.toString gives forms such as 09:00, which LocalTime.parse in
            // decodeReminder reads back.
            put("time", it.time.toString())
        }
    })
}.toString()

/**
 * Returns null for a bare request or an envelope without local_reminder; otherwise the ids must
 * match the request and remove must be a boolean.
 */
internal fun decodeReminder(
    scope: SupplementScope,
    raw: String,
): SupplementReminderIntent? {
    // Validation runs first, so an invalid request throws even when no reminder is stored.
    val request = validated(scope, raw)
    val value = Json.parseToJsonElement(raw).jsonObject["local_reminder"] as? JsonObject
        ?: return null
    require(value.text("request_id") == request.text("request_id")
            && value.text("plan_id") == request.text("medication_id"))
    val remove = (value["remove"] as? JsonPrimitive)?.booleanOrNull
        ?: throw IllegalArgumentException("Required value was null.")
    // When remove is true, any enabled or time values present are ignored.
    val setting = if (remove) null else SupplementReminderSetting(
        enabled = (value["enabled"] as? JsonPrimitive)?.booleanOrNull
            ?: throw IllegalArgumentException("Required value was null."),
        time = LocalTime.parse(requireNotNull(value.text("time"))),
    )
    return SupplementReminderIntent(
        requestId = requireNotNull(value.text("request_id")),
        planId = requireNotNull(value.text("plan_id")),
        setting = setting,
    )
}

internal fun decodePending(scope: SupplementScope, raw: String): SupplementPendingRequest {
    val request = validated(scope, raw)
    // The flag counts only when it equals JSON true, so false or the string "true" both read as no
    // adjustment.
    val adjustment = Json.parseToJsonElement(raw).jsonObject["default_adjustment"]
        ?.equals(JsonPrimitive(true)) == true
    if (adjustment) {
        require(request.text("operation") == SupplementPlanOperation.ADJUST.wireValue)
    }
    return SupplementPendingRequest(request, decodeReminder(scope, raw), adjustment)
}

/**
 * A null Context selects MemorySupplementRequestStore; environment is passed only to the
 * preferences-backed store.
 */
fun supplementRequestStore(
    context: Context?,
    environment: String,
): SupplementRequestStore = context?.let {
    PreferencesSupplementRequestStore(it, environment)
} ?: MemorySupplementRequestStore()
