/*
 * Each collect collects the upstream cloud states and passes every one through
 * ReminderTripleCollector to the given collector as a triple.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.CloudState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ReminderTripleFlow(
    private val flow: Flow<CloudState>,
    private val model: CloudViewModel
) : Flow<Triple<String?, Boolean, Long>> {
    override suspend fun collect(collector: FlowCollector<Triple<String?, Boolean, Long>>) {
        flow.collect(ReminderTripleCollector(collector, model))
    }
}
