package com.briteto.babylog.cloud.growth

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.text

import java.text.Normalizer
import java.util.Locale

/**
 * Returns at most four manufacturer names for this baby, newest first, with ties broken by
 * updatedAt and then id. Names longer than 40 code points are dropped.
 */
internal fun vaccineManufacturerSuggestions(
    events: List<CloudEvent>,
    babyId: String,
    excludedEventId: String?,
): List<String> = events
    .asSequence()
    .filter {
        // Deleted events and the event whose id is excludedEventId are skipped. A null
        // excludedEventId skips none.
        it.babyId == babyId &&
            it.type == "vaccine" &&
            !it.deleted &&
            it.id != excludedEventId
    }
    .sortedWith(compareByDescending<CloudEvent> { it.timestamp }.thenByDescending { it.updatedAt }.thenBy { it.id })
    .mapNotNull { event -> event.data.text("manufacturer")?.trim()?.takeIf { it.isNotEmpty() && it.codePointCount(0, it.length) <= 40 } }
    .distinctBy { manufacturerWhitespace.replace(Normalizer.normalize(it, Normalizer.Form.NFC), " ").lowercase(Locale.ROOT) }
    .take(4)
    .toList()

/**
 * Blank or whitespace-only notes become null.
 */
internal fun vaccineNotePreview(notes: String?): String? = notes?.trim()?.takeIf { it.isNotEmpty() }

private val manufacturerWhitespace = Regex("\\s+")
