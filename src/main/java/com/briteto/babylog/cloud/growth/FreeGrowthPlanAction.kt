/*
 * Runs one suspending plan operation for a captured baby scope inside a coroutine and folds its
 * outcome into the controller's plan state. Failures and the loading flag are applied only while
 * the scope is still current and the request still equals the controller's latest plan request, so
 * a superseded run changes nothing.
 */
package com.briteto.babylog.cloud.growth

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

private class FreeGrowthPlanAction(
    private val captured: VaccinePlanScope,
    private val request: Long,
    private val controller: FreeGrowthController,
    private val block: suspend (VaccinePlanScope) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            try {
                block(captured)
            } catch (cancelled: CancellationException) {
                // Rethrown so cancellation never counts as a plan failure.
                throw cancelled
            } catch (error: Exception) {
                if (
                    controller.isCurrent(captured) &&
                    request == controller.planRequest
                ) {
                    // Access failures fence and revalidate the scope instead of showing the save
                    // error message.
                    if (controller.isAccessFailure(error)) {
                        controller.fenceAndRevalidate(captured)
                    } else {
                        controller.mutablePlans.value =
                            controller.mutablePlans.value.copy(
                                error = "\u63a5\u79cd\u5b89\u6392\u672a\u786e\u8ba4\u4fdd\u5b58\uff0c\u8bf7\u66f4\u65b0\u540e\u6838\u5bf9\uff0c\u518d\u91cd\u8bd5\u3002"
                            )
                    }
                }
            }
        } finally {
            if (
                controller.isCurrent(captured) &&
                request == controller.planRequest
            ) {
                controller.mutablePlans.value =
                    controller.mutablePlans.value.copy(loading = false)
            }
        }
    }
}
