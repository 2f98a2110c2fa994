/*
 * Collects a flow of scopes and binds each one to the controller in the order emitted.
 */
package com.briteto.babylog.cloud.supplements

import kotlinx.coroutines.flow.FlowCollector

private class ScopeBinder(
    private val controller: FreeSupplementsController,
) : FlowCollector<SupplementScope> {
    override suspend fun emit(value: SupplementScope) {
        controller.bind(value)
    }
}
