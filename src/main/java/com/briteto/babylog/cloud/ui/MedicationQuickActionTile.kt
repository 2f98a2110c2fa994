/*
 * Wraps the shared quick-action tile for the medication category with a fixed label and test tag.
 * The caller passes only a modifier, which gets the tag appended. The enabled flag is fixed at
 * construction.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.briteto.babylog.telemetry.ui.TelemetryEntryHandle
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.QuickActionTile

internal class MedicationQuickActionTile(
    private val recordEntry: TelemetryEntryHandle,
    private val actions: RecordActions,
    private val enabled: Boolean,
) {
    @Composable
    operator fun invoke(modifier: Modifier) {
    // A press logs the telemetry click first and then adds a "medication" record.
    QuickActionTile(label = "补剂", category = CareCategory.MEDICATION, onClick = {
        recordEntry.click()
        actions.add("medication")
    }, modifier = modifier.testTag("cloud-add-MEDICATION"), enabled = enabled)
    }
}
