package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.CloudState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each cloud state to the selected baby, the verification flag and the
 * repository's current selection version.
 */
internal class SelectionTripleCollector(
    private val collector: FlowCollector<Triple<String?, Boolean, Long>>,
    private val model: CloudViewModel
) : FlowCollector<CloudState> {
    /**
     * The version is read from the repository as each state arrives; it is not part of the state.
     */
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
