/*
 * Immutable state for paging through one baby's cloud events, with loading and error flags.
 */
package com.briteto.babylog.cloud.growth

import com.briteto.babylog.cloud.model.CloudEvent

data class GrowthBrowserUiState(
    val babyId: String? = null,
    val events: List<CloudEvent> = emptyList(),
    val loading: Boolean = false,
    val hasOlder: Boolean = false,
    val hasNewer: Boolean = false,
    val error: String? = null,
)
