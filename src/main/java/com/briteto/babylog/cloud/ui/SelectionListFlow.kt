/*
 * Each collect collects the upstream cloud states and relays every one through
 * SelectionListCollector as a list.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.CloudState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SelectionListFlow(
    private val flow: Flow<CloudState>,
    private val model: CloudViewModel
) : Flow<List<Any?>> {
    override suspend fun collect(collector: FlowCollector<List<Any?>>) {
        flow.collect(SelectionListCollector(collector, model))
    }
}
