/*
 * Lists vaccine records newest first as settings rows, each with a title, subtitle and note
 * preview; tapping a row opens that record for editing.
 */
package com.briteto.babylog.cloud.growth

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.ui.SettingsRow

@Composable
internal fun ColumnScope.VaccineRecordRows(
    records: List<CloudEvent>,
    onEditRecord: (CloudEvent) -> Unit,
) {
    // Sorting builds a new list, and records with equal timestamps keep their input order because
    // the sort is stable.
    records.sortedByDescending { it.timestamp }.forEach { e ->
        SettingsRow(
            title = GrowthPresentation.vaccineTitle(e),
            modifier = Modifier.testTag("growth-edit-${e.id}"),
            onClick = { onEditRecord(e) },
            subtitle = GrowthPresentation.vaccineSubtitle(e),
            detail = vaccineNotePreview(e.notes),
        )
    }
}
