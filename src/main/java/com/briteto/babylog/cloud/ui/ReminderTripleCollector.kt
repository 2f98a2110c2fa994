/*
 * Turns each cloud state into a triple of selected baby id, verification flag and the repository's
 * selection version, read at emit time rather than from the state.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.CloudState

import kotlinx.coroutines.flow.FlowCollector

internal class ReminderTripleCollector(
    private val collector: FlowCollector<Triple<String?, Boolean, Long>>,
    private val model: CloudViewModel
) : FlowCollector<CloudState> {
    override suspend fun emit(value: CloudState) {
        collector.emit(
            Triple(
                value.selectedBabyId,
                value.requiresVerification,
                model.repository.selectionVersion
            )
        )
    }
}
