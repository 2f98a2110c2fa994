/*
 * Captures the header and item counts when constructed and forwards them with the scope and list
 * state. If the counts change, a new instance is needed.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

private class TogetherTimelineScrollToLatest(
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val headerCount: Int,
    private val itemCount: Int,
) : () -> Unit {
    override fun invoke() {
        togetherTimelineTabScrollToLatest(scope, listState, headerCount, itemCount)
    }
}
