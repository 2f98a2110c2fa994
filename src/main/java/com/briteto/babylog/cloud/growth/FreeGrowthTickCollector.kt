/*
 * Reloads plans on each tick only while a scope is bound and cloud state is not offline; the tick
 * value is ignored.
 */
package com.briteto.babylog.cloud.growth

import com.briteto.babylog.cloud.model.CloudState

import kotlinx.coroutines.flow.FlowCollector

private class FreeGrowthTickCollector(
    private val controller: FreeGrowthController
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        if (controller.hasCurrentScope && !(controller.records.state.value as CloudState).offline) {
            controller.loadPlans()
        }
    }
}
