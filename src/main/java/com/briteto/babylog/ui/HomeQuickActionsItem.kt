/*
 * Full-width row with one quick-action tile per RecordKind; tapping a tile passes its kind to
 * onNew, and every tile is disabled while state.busy is true.
 */
package com.briteto.babylog.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.briteto.babylog.domain.RecordKind

internal class HomeQuickActionsItem(
    private val state: LocalState,
    private val onNew: (RecordKind) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(BabyLogSpacing.sm),
        verticalAlignment = Alignment.Top
    ) {
        // Tiles follow RecordKind.entries order and each is weighted 1f, so N kinds split the
        // width left after spacing into N equal parts; FEED gets a shorter label, and each test
        // tag is add- plus the kind name.
        RecordKind.entries.forEach { recordKind ->
            QuickActionTile(
                label = if (recordKind == RecordKind.FEED) "喂养" else recordKind.title,
                category = recordKind.category(),
                onClick = { onNew(recordKind) },
                modifier = Modifier
                    .weight(1f)
                    .testTag("add-${recordKind.name}"),
                enabled = !state.busy
            )
        }
    }
}
