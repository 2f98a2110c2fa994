/*
 * Adapts a downstream token collector so it can receive together UI states.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.together.TogetherUiState
import kotlinx.coroutines.flow.FlowCollector

class SessionTokenFlowCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<TogetherUiState> {
    override suspend fun emit(value: TogetherUiState) {
        // A missing session is passed on as null.
        collector.emit(value.session?.sessionToken)
    }
}
