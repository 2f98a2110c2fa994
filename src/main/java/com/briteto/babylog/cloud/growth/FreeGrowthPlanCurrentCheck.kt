/*
 * Wraps the controller's isCurrent check as a function value taking a plan scope.
 */
package com.briteto.babylog.cloud.growth

private class FreeGrowthPlanCurrentCheck(
    private val controller: FreeGrowthController
) : (VaccinePlanScope) -> Boolean {
    override fun invoke(scope: VaccinePlanScope): Boolean = controller.isCurrent(scope)
}
