package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class StatsEvidenceSelectionLabel(
    private val selection: StatsEvidenceSelection,
) {
    // Button label that switches between the current and the previous period.
    val text: String
        get() = if (selection.previous) "查看本周期" else "查看上一周期"

    /**
     * Defined on RowScope so the label can sit directly in a Row-based content slot.
     */
    @Composable
    operator fun RowScope.invoke() {
        Text(text)
    }
}
