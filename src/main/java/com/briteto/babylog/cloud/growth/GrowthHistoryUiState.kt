/*
 * Holds paging state for growth history: the baby, the events loaded, the loading and error flags,
 * and whether more remain.
 */
package com.briteto.babylog.cloud.growth

import com.briteto.babylog.cloud.model.CloudEvent

data class GrowthHistoryUiState(
    val babyId: String? = null,
    val events: List<CloudEvent> = emptyList(),
    val loading: Boolean = false,
    val hasMore: Boolean = true,
    val error: String? = null,
)
