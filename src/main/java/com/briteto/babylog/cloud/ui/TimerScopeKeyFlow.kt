/*
 * Wraps a CloudState flow so that collecting it collects the source and receives one TimerScopeKey
 * per state through TimerScopeKeyCollector.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.CloudState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TimerScopeKeyFlow(
    private val source: Flow<CloudState>,
) : Flow<CloudViewModel.TimerScopeKey> {
    override suspend fun collect(collector: FlowCollector<CloudViewModel.TimerScopeKey>) {
        source.collect(TimerScopeKeyCollector(collector))
    }
}
