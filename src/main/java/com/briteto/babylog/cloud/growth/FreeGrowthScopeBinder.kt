/*
 * Forwards each emitted plan scope, null included, to the controller's bind.
 */
package com.briteto.babylog.cloud.growth

import kotlinx.coroutines.flow.FlowCollector

private class FreeGrowthScopeBinder(
    private val controller: FreeGrowthController
) : FlowCollector<VaccinePlanScope?> {
    override suspend fun emit(value: VaccinePlanScope?) {
        controller.bind(value)
    }
}
