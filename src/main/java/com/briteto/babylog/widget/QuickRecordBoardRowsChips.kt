/*
 * Shows one chip per QuickRecordBoardRow entry for a single row slot, marks the entry equal to
 * current as selected, and reports each click together with the slot index.
 */
package com.briteto.babylog.widget

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
private fun FlowRowScope.QuickRecordBoardRowsChips(
    current: QuickRecordBoardRow,
    index: Int,
    onSelectRow: (Int, QuickRecordBoardRow) -> Unit,
) {
    QuickRecordBoardRow.entries.forEach { row ->
        WidgetOptionChip(
            label = row.label,
            selected = current == row,
            testTag = "widget-config-row-${index + 1}-${row.wire}",
            onClick = remember(onSelectRow, index, row) { { onSelectRow(index, row) } },
        )
    }
}
