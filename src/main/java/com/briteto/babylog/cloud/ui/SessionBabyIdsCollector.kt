/*
 * Adapts a downstream collector of baby-id lists so it accepts together UI states. Each state is
 * forwarded as its session's baby ids, or null without a session.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.together.TogetherUiState
import kotlinx.coroutines.flow.FlowCollector

internal class SessionBabyIdsCollector(
    private val collector: FlowCollector<List<String>?>,
) : FlowCollector<TogetherUiState> {
    override suspend fun emit(value: TogetherUiState) {
        collector.emit(value.session?.babyIds)
    }
}
