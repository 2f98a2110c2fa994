/*
 * Jumps the list to a row after skipping the header items.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTargetItem(
    listState: LazyListState,
    headerCount: Int,
    targetIdx: Int,
) {
    // With 2 headers, target 0 lands on index 2.
    listState.scrollToItem(headerCount + targetIdx)
}
