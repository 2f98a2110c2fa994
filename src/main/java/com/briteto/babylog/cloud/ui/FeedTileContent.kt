/*
 * Draws the feeding quick-action tile, passing the caller's modifier (with a test tag added) and
 * the enabled flag straight through to QuickActionTile.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.briteto.babylog.telemetry.ui.TelemetryEntryHandle
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.QuickActionTile

internal class FeedTileContent(
    private val recordEntry: TelemetryEntryHandle,
    private val actions: RecordActions,
    private val enabled: Boolean,
) {
    @Composable
    operator fun invoke(m: Modifier) {
        QuickActionTile(
            label = "喂奶",
            category = CareCategory.FEED,
            onClick = {
                recordEntry.click()
                actions.add("feeding")
            },
            modifier = m.testTag("cloud-add-FEED"),
            enabled = enabled,
        )
    }
}
