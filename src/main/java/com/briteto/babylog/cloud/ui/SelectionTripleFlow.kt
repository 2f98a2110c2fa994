/*
 * Each collect collects the upstream cloud states and relays every one through
 * SelectionTripleCollector as an id, verification flag and selection version triple.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.CloudState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SelectionTripleFlow(
    private val flow: Flow<CloudState>,
    private val model: CloudViewModel
) : Flow<Triple<String?, Boolean, Long>> {
    override suspend fun collect(collector: FlowCollector<Triple<String?, Boolean, Long>>) {
        flow.collect(SelectionTripleCollector(collector, model))
    }
}
