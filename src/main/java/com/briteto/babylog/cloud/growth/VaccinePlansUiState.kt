/*
 * Immutable vaccine plan list screen state; role defaults to "unknown", optional fields default to
 * null.
 */
package com.briteto.babylog.cloud.growth

data class VaccinePlansUiState(
    val babyId: String? = null,
    val plans: List<VaccinePlan> = emptyList(),
    val loading: Boolean = false,
    val role: String = "unknown",
    val error: String? = null,
    val deleted: VaccinePlan? = null,
)
