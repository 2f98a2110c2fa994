/*
 * Adapter collector that passes only the endedNotice field of each TogetherUiState, nulls
 * included, on to the wrapped String collector.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.together.TogetherUiState

import kotlinx.coroutines.flow.FlowCollector

internal class EndedNoticeMapCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<TogetherUiState> {
    override suspend fun emit(value: TogetherUiState) {
        collector.emit(value.endedNotice)
    }
}
