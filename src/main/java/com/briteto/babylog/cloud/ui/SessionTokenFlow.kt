/*
 * Turns a stream of together UI states into a stream of session tokens.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.together.TogetherUiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SessionTokenFlow(
    private val upstream: Flow<TogetherUiState>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collect runs the upstream again, passing states through SessionTokenFlowCollector.
        upstream.collect(SessionTokenFlowCollector(collector))
    }
}
