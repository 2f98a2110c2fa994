/*
 * Lazy-list item that renders one day's summary for the given day.
 */
package com.briteto.babylog.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.briteto.babylog.domain.DaySummary
import java.time.LocalDate

internal class HomeLocalSummaryItem(
    private val summary: DaySummary,
    private val day: LocalDate,
    private val state: LocalState,
    private val stacked: Boolean
) {
    /**
     * The second argument is true only when day equals state.today; stacked passes through
     * unchanged.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) =
        LocalSummary(summary, day == state.today, stacked)
}
