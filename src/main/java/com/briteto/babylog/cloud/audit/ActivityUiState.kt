/*
 * State for the activity list: rows, loading, older and newer paging flags, and error.
 */
package com.briteto.babylog.cloud.audit

internal data class ActivityUiState(
    val babyId: String? = null,
    val rows: List<FamilyActivity> = emptyList(),
    val loading: Boolean = false,
    val hasOlder: Boolean = false,
    val hasNewer: Boolean = false,
    val error: String? = null,
)
