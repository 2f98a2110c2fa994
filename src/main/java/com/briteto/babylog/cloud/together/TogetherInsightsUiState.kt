/*
 * Holds insights screen state: token, source baby, a day window defaulting to 7, loading flag,
 * stats or error, and role. toString reports only the window, loading and presence flags.
 */
package com.briteto.babylog.cloud.together

import com.briteto.babylog.cloud.records.BasicStats

data class TogetherInsightsUiState(
    val sessionToken: String? = null,
    val sourceBabyId: String? = null,
    val days: Int = 7,
    val loading: Boolean = false,
    val result: BasicStats? = null,
    val error: String? = null,
    val role: String = "unknown",
) {
    override fun toString(): String =
        "TogetherInsightsUiState(days=$days, loading=$loading, hasResult=${result != null}, " +
            "hasError=${error != null}, contents=redacted)"
}
