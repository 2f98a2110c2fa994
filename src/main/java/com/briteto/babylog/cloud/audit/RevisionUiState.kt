/*
 * Immutable screen state for one event's revision list, with loading and error fields.
 */
package com.briteto.babylog.cloud.audit

data class RevisionUiState(
    val babyId: String? = null,
    val eventId: String? = null,
    val rows: List<EventRevision> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
)
