/*
 * Stats screen state: day span (default seven), loading flag, result, error.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.records.BasicStats

internal data class StatsUiState(
    val days: Int = 7,
    val loading: Boolean = false,
    val result: BasicStats? = null,
    val error: String? = null,
)
