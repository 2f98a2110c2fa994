/*
 * Wraps the shared quick-action tile for the other category. Unlike the diaper and medication
 * tiles, a press adds no record through the record actions. It only logs telemetry and sets a
 * caller-supplied boolean state to true.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.briteto.babylog.telemetry.ui.TelemetryEntryHandle
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.QuickActionTile

internal class OtherQuickActionTile(
    private val recordEntry: TelemetryEntryHandle,
    private val enabled: Boolean,
    private val otherRecords: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(modifier: Modifier) {
    // Writing the state's value makes Compose recompose any composable that reads it.
    QuickActionTile(label = "其他", category = CareCategory.OTHER, onClick = {
        recordEntry.click()
        otherRecords.value = true
    }, modifier = modifier.testTag("cloud-add-OTHER"), enabled = enabled)
    }
}
