/*
 * Bundles the supplements screen state into one immutable value whose fields all have defaults, so
 * SupplementsUiState() means empty, idle and error-free.
 */
package com.briteto.babylog.cloud.supplements

import com.briteto.babylog.cloud.model.CloudEvent

data class SupplementsUiState(
    val scope: SupplementScope? = null,
    val metadata: SupplementMetadata? = null,
    val today: List<CloudEvent> = emptyList(),
    val todayComplete: Boolean = false,
    val loading: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    val pendingIds: Set<String> = emptySet(),
    val undo: SupplementUndo? = null
)
