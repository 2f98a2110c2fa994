/*
 * Builds hashed storage keys and wraps a batch in a JSON envelope tagged with its scope key. The
 * envelope is checked on both write and read, and checkTransition decides whether a new batch may
 * replace the stored one. encoded runs valid on its own output, so a batch that would fail when
 * read back is rejected before it is stored. baselineBatchStore uses a preferences-backed store
 * when a Context exists and an in-memory store otherwise.
 */
package com.briteto.babylog.cloud.baseline

import android.content.Context

import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.model.growthRecordTypes
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.model.validateGrowthData

import java.security.MessageDigest

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Lowercase hex of SHA-256 over UTF-8 bytes, always 64 characters, so raw ids never appear in
 * keys.
 */
internal fun String.digest(): String = MessageDigest.getInstance("SHA-256")
    .digest(toByteArray(Charsets.UTF_8))
    .joinToString("") { "%02x".format(it) }

/**
 * The trailing underscore makes the result a prefix of every storageKey built for the same
 * environment and session.
 */
internal fun accountKey(environment: String, identity: CloudIdentity): String = buildString {
    append(environment.digest())
    append('_')
    append(identity.userId.digest())
    append('_')
    append(identity.sessionId.digest())
    append('_')
}

internal fun BaselineBatchScope.storageKey(): String =
    accountKey(environment, identity) + babyId.digest()

// Parses a stored envelope and checks that it belongs to the scope and that the batch is consistent.
internal fun BaselineBatchScope.valid(raw: String): BaselineBatch {
    // Envelopes larger than 1 MiB (1 shl 20 bytes) are rejected before parsing.
    require(raw.toByteArray().size <= 1 shl 20)
    val envelope = Json.parseToJsonElement(raw).jsonObject
    // An envelope copied under another scope fails here because the key it recorded differs.
    require(text(envelope, "scope") == storageKey())
    val batch = BaselineBatch.decode(requireNotNull(text(envelope, "batch")))
    require(batch.items.size in 1..1000)
    require(batch.items.map { it.id.canonicalId() }.distinct().size == batch.items.size)
    require((batch.accepted + batch.skippedExisting + batch.duplicateReview)
        .all { id -> batch.items.any { it.id == id } })
    require(batch.accepted.intersect(batch.skippedExisting).isEmpty())
    // Skipped ids must also be under duplicate review, and both lists may only point at milestone
    // items.
    require(batch.skippedExisting.all { it in batch.duplicateReview })
    require((batch.skippedExisting + batch.duplicateReview)
        .all { id -> batch.items.any { it.id == id && it.draft.type == "milestone" } })
    batch.items.forEach { record ->
        require(record.draft.type in growthRecordTypes && record.draft.notes == null)
        validateGrowthData(record.draft.type, record.draft.data, null)
    }
    return batch
}

internal fun BaselineBatchScope.encoded(batch: BaselineBatch): String =
    buildJsonObject {
        put("scope", storageKey())
        put("batch", batch.encode())
    }.toString().also { valid(it) }

// The same items may only gain results; other items may replace a previous batch only once it is complete.
internal fun BaselineBatch?.checkTransition(next: BaselineBatch) {
    val previous = this ?: return
    // With identical items, no id may drop out of any result list; with different items this check
    // passes.
    require(previous.items != next.items || (
        next.accepted.containsAll(previous.accepted) &&
            next.skippedExisting.containsAll(previous.skippedExisting) &&
            next.duplicateReview.containsAll(previous.duplicateReview)
        )) { "baseline_pending_batch_conflict" }
    // Example: previous items [a, b] not complete and next items [c] throws; once
    // previous.complete is true, the same replacement passes.
    require(previous.items == next.items || previous.complete) {
        "baseline_pending_batch_conflict"
    }
}

fun baselineBatchStore(context: Context?, environment: String): BaselineBatchStore =
    context?.let { PreferencesBaselineBatchStore(it, environment) } ?: MemoryBaselineBatchStore()
