/*
 * Holds the shared timeline's chosen day, scope, display mode, category filter and per-baby day
 * state. Its toString prints only the day and mode, so the token and baby data never appear in
 * printed text.
 */
package com.briteto.babylog.cloud.together

import java.time.LocalDate

/**
 * The selectedDay default is read from the system clock each time an instance is built without a
 * day.
 */
data class TogetherTimelineUiState(
    val sessionToken: String? = null,
    val selectedDay: LocalDate = LocalDate.now(),
    val scopeFilter: TogetherTimelineScopeFilter = TogetherTimelineScopeFilter.All,
    val singleDisplayMode: String = "list",
    val singleCategoryFilterName: String = "ALL",
    val babies: Map<String, TogetherBabyDayState> = emptyMap(),
) {
    override fun toString(): String =
        "TogetherTimelineUiState(day=$selectedDay, mode=$singleDisplayMode, contents=redacted)"
}
