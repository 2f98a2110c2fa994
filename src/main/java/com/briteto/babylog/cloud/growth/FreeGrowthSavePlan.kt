/*
 * Creates the plan when there is no original or updates it otherwise, then merges the saved plan
 * into state, caches the raw plan list and calls done.
 */
package com.briteto.babylog.cloud.growth

internal class FreeGrowthSavePlan(
    private val draft: VaccinePlanDraft,
    private val original: VaccinePlan?,
    private val controller: FreeGrowthController,
    private val done: (VaccinePlan) -> Unit
) : suspend (VaccinePlanScope) -> Unit {
    override suspend fun invoke(captured: VaccinePlanScope) {
        val saved = if (original == null) {
            controller.planRepository.create(captured, draft)
        } else {
            controller.planRepository.update(captured, original, draft)
        }
        // Re-checked after the repository call and the reminder cancel; a scope switched meanwhile
        // gets no writes.
        if (!controller.isCurrent(captured)) return
        if (original != null) controller.cancelPlanReminder(saved.id)
        if (!controller.isCurrent(captured)) return
        // Dropping any plan with the saved id before appending keeps one entry per id.
        controller.mutablePlans.value = controller.mutablePlans.value.copy(
            plans = controller.mutablePlans.value.plans
                .filterNot { plan -> plan.id == saved.id } + saved,
        )
        controller.records.rememberVaccinePlans(
            captured.identity,
            captured.babyId,
            captured.selectionVersion,
            controller.mutablePlans.value.plans.map(VaccinePlan::raw)
        )
        if (controller.isCurrent(captured)) done(saved)
    }
}
