/*
 * Renders the record at a given index as a RecordCard.
 */
package com.briteto.babylog.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.briteto.babylog.domain.Record

private class HomeRecordItem(
    private val items: List<Record>,
    private val state: LocalState,
    private val onEdit: (Record) -> Unit,
    private val onDelete: (Record) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items, or this throws.
        val record = items[index]
        // The busy flag and both callbacks pass through unchanged.
        RecordCard(record, state.busy, onEdit, onDelete)
    }
}
