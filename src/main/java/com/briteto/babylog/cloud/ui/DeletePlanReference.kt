/*
 * Adapts a FreeGrowthController into a plain function, so invoking it with a vaccine plan deletes
 * that plan.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.growth.FreeGrowthController
import com.briteto.babylog.cloud.growth.VaccinePlan

private class DeletePlanReference(
    private val controller: FreeGrowthController,
) : (VaccinePlan) -> Unit {
    override fun invoke(plan: VaccinePlan) = controller.deletePlan(plan)
}
