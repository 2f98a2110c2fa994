/*
 * Describes a request to open an editor for one baby and record kind, either editing an existing
 * event or prefilled with initial data, time and notes.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.CloudEvent
import java.time.Instant
import kotlinx.serialization.json.JsonObject

data class TogetherScopedEditorRequest(
    val babyId: String,
    val recordKind: String,
    val original: CloudEvent? = null,
    val wakeUp: Boolean = false,
    val initialData: JsonObject? = null,
    val initialTimestamp: Instant? = null,
    val initialNotes: String? = null,
) {
    /**
     * Shows only the kind and two derived flags, so the baby id, event, data and notes never
     * appear in the string.
     */
    override fun toString(): String =
        "TogetherScopedEditorRequest(kind=$recordKind, isEdit=${original != null}, isCopy=${initialData != null}, contents=redacted)"
}
