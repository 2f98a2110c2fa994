/*
 * Immutable snapshot of one day's cloud events together with loading, completion and error status.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.model.CloudEvent
import java.time.LocalDate

/**
 * Every field has a default, so the no-argument form is an empty initial state.
 */
data class DayTimelineUiState(
    val day: LocalDate? = null,
    val events: List<CloudEvent> = emptyList(),
    val loading: Boolean = false,
    val complete: Boolean = false,
    val error: String? = null,
    val babyId: String? = null,
    val identity: CloudIdentity? = null,
    val selectionVersion: Long = -1
)
