/*
 * Bottom-sheet body for switching babies: a heading above BabyList, which gets the state and all
 * callbacks unchanged, including the together-mode flags.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.ui.BabyLogSpacing

@Composable
internal fun ColumnScope.BabySheetContent(
    state: CloudState,
    onSelect: (String) -> Unit,
    onAdd: () -> Unit,
    togetherEnabled: Boolean,
    togetherActive: Boolean,
    onEnterTogether: () -> Unit
) {
    // The heading reads "Switch baby" and uses a fixed 24dp horizontal inset, separate from the
    // BabyLogSpacing.page inset used by the list below.
    Text("切换宝宝", modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp), style = MaterialTheme.typography.titleMedium)
    // Bottom padding is applied after the page inset, leaving 24dp under the list.
    BabyList(
        state = state,
        onSelect = onSelect,
        onAdd = onAdd,
        modifier = Modifier
            .padding(horizontal = BabyLogSpacing.page)
            .padding(bottom = 24.dp),
        togetherEnabled = togetherEnabled,
        togetherActive = togetherActive,
        onEnterTogether = onEnterTogether
    )
}
