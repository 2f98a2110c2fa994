/*
 * Draws the solid-food quick-action tile; a click reports telemetry and then adds a record of kind
 * "solid".
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.briteto.babylog.telemetry.ui.TelemetryEntryHandle
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.QuickActionTile

internal class SolidTileContent(
    private val months: Long,
    private val recordEntry: TelemetryEntryHandle,
    private val actions: RecordActions,
    private val enabled: Boolean,
) {
    @Composable
    operator fun invoke(m: Modifier) {
        // The label depends on the child's age in months. With months = 11 the second label is
        // shown; from 12 upward the first label is shown.
        QuickActionTile(
            label = if (months >= 12) "餐食" else "辅食",
            category = CareCategory.SOLID_FOOD,
            onClick = {
                recordEntry.click()
                actions.add("solid")
            },
            modifier = m.testTag("cloud-add-SOLID"),
            enabled = enabled,
        )
    }
}
