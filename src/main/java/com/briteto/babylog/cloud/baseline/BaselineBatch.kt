/*
 * Tracks a batch of baseline events being saved, recording which items were accepted, skipped as
 * already existing, or flagged for duplicate review. Every transition returns a new copy, and
 * require checks keep the states consistent: only milestones can be reviewed or skipped, and an
 * item is skipped only after review. recordCreationResult maps one creation attempt onto these
 * transitions. encode and decode round-trip the whole state as JSON so it can be stored and
 * resumed.
 */
package com.briteto.babylog.cloud.baseline

import com.briteto.babylog.cloud.model.CloudFailure
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.model.obj
import com.briteto.babylog.cloud.model.text
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

data class BaselineBatch(
    val items: List<BaselineSaveItem>,
    val accepted: Set<String> = emptySet(),
    val skippedExisting: Set<String> = emptySet(),
    val duplicateReview: Set<String> = emptySet()
) {
    /**
     * An empty batch counts as complete.
     */
    val complete: Boolean get() = items.all { it.id in accepted || it.id in skippedExisting }
    val remaining: List<BaselineSaveItem> get() = items.filterNot { it.id in accepted || it.id in skippedExisting }
    fun accept(id: String): BaselineBatch {
        // Throws for unknown or already skipped ids; accepting twice changes nothing because
        // accepted is a set.
        require(items.any { it.id == id } && id !in skippedExisting)
        return copy(accepted = accepted + id)
    }
    fun reviewDuplicate(id: String): BaselineBatch {
        // Only milestone items that are not yet accepted or skipped can be flagged.
        require(remaining.any { it.id == id && it.draft.type == "milestone" })
        return copy(duplicateReview = duplicateReview + id)
    }
    fun skipExisting(id: String): BaselineBatch {
        // Skipping requires an earlier review and fails for an item that was already accepted.
        require(id in duplicateReview && items.any {
            it.id == id && it.draft.type == "milestone"
        } && id !in accepted)
        return copy(skippedExisting = skippedExisting + id)
    }
    fun recordCreationResult(
        id: String,
        wasAccepted: Boolean,
        failure: CloudFailure?,
        explicitlySkipExisting: Boolean = false
    ): BaselineBatch {
        // Throws if the id is unknown, already accepted or skipped, or appears more than once in
        // items.
        val item = remaining.single { it.id == id }
        // An explicit skip is allowed only for ids already under duplicate review.
        require(!explicitlySkipExisting || id in duplicateReview)
        if (wasAccepted) return accept(id)
        if (
            item.draft.type == "milestone" &&
            failure == CloudFailure.DUPLICATE_MILESTONE
        ) {
            // A first DUPLICATE_MILESTONE failure only flags the item; a later call with
            // explicitlySkipExisting then moves it into skippedExisting.
            val reviewed = reviewDuplicate(id)
            return if (explicitlySkipExisting) reviewed.skipExisting(id) else reviewed
        }
        // Any other failure leaves the batch unchanged, so the item stays in remaining and can be
        // retried.
        return this
    }

    fun encode(): String = buildJsonObject {
        putJsonArray("items") {
            items.forEach { queued -> add(buildJsonObject {
                put("id", queued.id)
                put("title", queued.title)
                put("type", queued.draft.type)
                // Instant.toString writes ISO-8601, which Instant.parse in decode reads back.
                put("timestamp", queued.draft.timestamp.toString())
                put("data", queued.draft.data)
            }) }
        }
        putJsonArray("accepted") { accepted.forEach { add(JsonPrimitive(it)) } }
        putJsonArray("skipped_existing") { skippedExisting.forEach { add(JsonPrimitive(it)) } }
        putJsonArray("duplicate_review") { duplicateReview.forEach { add(JsonPrimitive(it)) } }
    }.toString()

    companion object {
        fun decode(value: String): BaselineBatch {
            val root = Json.parseToJsonElement(value).jsonObject
            // A missing key decodes as an empty set.
            fun ids(key: String) = root[key]
                ?.jsonArray
                ?.map { it.jsonPrimitive.content }
                .orEmpty()
                .toSet()
            return BaselineBatch(
                items = root.getValue("items").jsonArray.map { item ->
                    val obj = item.jsonObject
                    // A missing or malformed field throws, so a damaged record fails as a whole
                    // instead of decoding partially.
                    BaselineSaveItem(
                        id = requireNotNull(obj.text("id")),
                        title = requireNotNull(obj.text("title")),
                        draft = CoreEventDraft(
                            type = requireNotNull(obj.text("type")),
                            timestamp = Instant.parse(obj.text("timestamp")),
                            data = requireNotNull(obj.obj("data"))
                        )
                    )
                },
                accepted = ids("accepted"),
                skippedExisting = ids("skipped_existing"),
                duplicateReview = ids("duplicate_review")
            )
        }
    }
}
