/*
 * Renders the daily details table for the current category from the stats result, and writes each
 * tapped metric and date into the shared evidence selection state.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.briteto.babylog.cloud.records.BasicStats
import com.briteto.babylog.cloud.records.StatsFactMetric

import java.time.LocalDate

internal class DailyDetailsCardContent(
    private val result: BasicStats,
    private val selectedEvidence: MutableState<StatsEvidenceSelection?>,
    private val category: MutableState<StatsCategory>
) {
    @Composable
    fun ColumnScope.Content() {
        // The table is rebuilt from category.value during composition, so a category change
        // recomposes it with new rows.
        DailyDetailsTable(
            statsDayTable(result, category.value),
            { metric: StatsFactMetric, localDate: LocalDate ->
                selectedEvidence.value = StatsEvidenceSelection(metric, localDate)
            }
        )
    }
}
