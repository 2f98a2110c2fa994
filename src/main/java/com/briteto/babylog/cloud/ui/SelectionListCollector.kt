/*
 * Turns each cloud state into a four-item list of selected baby id, verification flag,
 * babies-loaded flag and the repository's current selection version, with indexes 0 to 2 matching
 * FreeSupplementsLoader's reads.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.CloudState

import kotlinx.coroutines.flow.FlowCollector

internal class SelectionListCollector(
    private val collector: FlowCollector<List<Any?>>,
    private val model: CloudViewModel
) : FlowCollector<CloudState> {
    override suspend fun emit(value: CloudState) {
        collector.emit(
            listOf(
                value.selectedBabyId,
                value.requiresVerification,
                value.babiesLoaded,
                model.repository.selectionVersion
            )
        )
    }
}
