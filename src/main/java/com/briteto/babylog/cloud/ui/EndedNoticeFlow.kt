/*
 * Flow that maps each upstream TogetherUiState to its endedNotice, handing the per-item mapping to
 * EndedNoticeMapCollector; nothing runs until it is collected.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.together.TogetherUiState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class EndedNoticeFlow(
    private val upstream: Flow<TogetherUiState>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(EndedNoticeMapCollector(collector))
    }
}
