/*
 * Builds a column body that shows the daily table for the current category and stores a tapped
 * metric and date as the selected evidence.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.briteto.babylog.cloud.records.BasicStats

internal fun statsDailyDetailsContent(
    result: BasicStats,
    selectedEvidence: MutableState<StatsEvidenceSelection?>,
    category: MutableState<StatsCategory>,
): @Composable ColumnScope.() -> Unit = {
    val table = statsDayTable(result, category.value)
    DailyDetailsTable(table, { metric, date -> selectedEvidence.value = StatsEvidenceSelection(metric, date) })
}
