/*
 * Holds one immutable snapshot of a baby's food view. Every field has a default, so FoodUiState()
 * is an empty, not-loading state with role "unknown".
 */
package com.briteto.babylog.cloud.food

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent

data class FoodUiState(
    val babyId: String? = null,
    val events: List<CloudEvent> = emptyList(),
    val loading: Boolean = false,
    val hasOlder: Boolean = false,
    val hasNewer: Boolean = false,
    val error: String? = null,
    val role: String = "unknown",
    val profile: CloudBaby? = null,
    val acknowledged: Set<String> = emptySet(),
)
