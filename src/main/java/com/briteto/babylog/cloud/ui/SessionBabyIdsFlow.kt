package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.together.TogetherUiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each together UI state to the baby ids of its session, or null when there is no session.
 */
internal class SessionBabyIdsFlow(
    private val upstream: Flow<TogetherUiState>,
) : Flow<List<String>?> {
    /**
     * Each upstream state is mapped as it arrives, so repeated id lists are emitted again.
     */
    override suspend fun collect(collector: FlowCollector<List<String>?>) {
        upstream.collect(SessionBabyIdsCollector(collector))
    }
}
