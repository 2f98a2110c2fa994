/*
 * Helpers and a composable for a shared timeline tab. togetherTimelineTabScrollToLatest animates
 * the list to its final row in a coroutine. The two private helpers close the editor while handing
 * the deleted event to showUndoForDeleted, and drop the pending deleted event once nothing is
 * being removed or written. TogetherScopeSelector draws a segmented row of tabs and reports a
 * tapped tab's index through onSelect, leaving selection state to the caller.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.together.TogetherUiState
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.Haptics
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun togetherTimelineTabScrollToLatest(
    scope: CoroutineScope,
    listState: LazyListState,
    headerCount: Int,
    itemCount: Int,
) {
    // animateScrollToItem suspends, so it runs in a coroutine on the given scope; for example, 2
    // headers and 5 items target index 6.
    scope.launch {
        // Last item index, clamped to 0 when there is nothing to show.
        listState.animateScrollToItem((headerCount + itemCount - 1).coerceAtLeast(0))
    }
}

private fun closeEditorAndShowUndoForDeleted(
    req: TogetherScopedEditorRequest,
    editorRequest: MutableState<TogetherScopedEditorRequest?>,
    scope: CoroutineScope,
    snackbarState: SnackbarHostState,
    model: CloudViewModel,
    haptics: Haptics,
    deletedEvent: CloudEvent,
    copy: String,
) {
    // Clearing the request closes the editor; the baby id is taken from req before it is dropped,
    // so the undo still targets the right baby.
    editorRequest.value = null
    showUndoForDeleted(
        scope,
        snackbarState,
        model,
        haptics,
        req.babyId,
        deletedEvent,
        copy,
    )
}

private fun clearPendingDeletedEventWhenIdle(
    state: TogetherUiState,
    removingEventIds: MutableState<Boolean>,
    pendingDeletedEvent: MutableState<Pair<String, CloudEvent>?>,
) {
    // Both flags must be false before the pending event is cleared, so a deletion still in
    // progress or a write under way keeps it available.
    if (!removingEventIds.value) {
        if (!state.writing) pendingDeletedEvent.value = null
    }
}

@Composable
fun TogetherScopeSelector(
    tabs: List<String>,
    selectedIndex: Int,
    testTags: List<String>,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = BabyLogTheme.colors
    // selectableGroup on the row and Role.Tab on each cell let accessibility services treat the
    // cells as one tab set.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(colors.controlSurface)
            .padding(3.dp)
            .selectableGroup(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        for ((i, label) in tabs.withIndex()) {
            // If selectedIndex falls outside the tabs, no cell is drawn as selected.
            val selected = i == selectedIndex
            // The inner corner radius (16dp) is smaller than the row's 20dp, so with the 3dp
            // padding the selected cell sits inside the row's curve.
            val shape = RoundedCornerShape(16.dp)
            // Equal-weight cells; the selected one gets a card surface and a hairline border.
            val cellBase = Modifier
                .weight(1f)
                .heightIn(min = 48.dp)
                .clip(shape)
                .background(if (selected) colors.cardSurface else Color.Transparent)
                .then(
                    if (selected) {
                        // Only the selected cell gets a border; others pass the plain Modifier so
                        // the chain is unchanged.
                        Modifier.border(0.75.dp, colors.hairline, shape)
                    } else {
                        Modifier
                    }
                )
                .selectable(
                    selected = selected,
                    onClick = { onSelect(i) },
                    role = Role.Tab,
                )
            // testTags may be shorter than tabs; getOrNull leaves cells without a matching tag
            // untagged instead of throwing.
            val cellWithTest = testTags.getOrNull(i)
                ?.let { tag -> cellBase.testTag(tag) }
                ?: cellBase
            Box(
                modifier = cellWithTest.padding(horizontal = 6.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Labels stay on one line and ellipsize, since each equal-weight cell may be
                // narrow.
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelLarge,
                    color = if (selected) colors.brandAccent else colors.secondaryText,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
