/*
 * Shows one chip per QuickRecordCardType entry, marks the entry equal to selectedCardType, and
 * passes the tapped entry to onSelect.
 */
package com.briteto.babylog.widget

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
private fun FlowRowScope.QuickRecordCardTypeChips(
    selectedCardType: QuickRecordCardType,
    onSelect: (QuickRecordCardType) -> Unit,
) {
    QuickRecordCardType.entries.forEach { option ->
        WidgetOptionChip(
            label = option.label,
            selected = selectedCardType == option,
            testTag = "widget-config-card-${option.wire}",
            onClick = remember(onSelect, option) { { onSelect(option) } },
        )
    }
}
