/*
 * Refreshes several babies at once inside the given scope. It starts one home load per target,
 * plus one timeline reload and one insights reload, all before awaiting any of them. It returns
 * one entry per target, in target order: the failure, or null on success.
 */
package com.briteto.babylog.cloud.together

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class TogetherControllerRefreshFailures constructor(
    private val targets: List<String>,
    private val controller: TogetherController,
    private val session: TogetherSession,
    private val targetSet: Set<String>,
) : suspend (CoroutineScope) -> List<Throwable?> {
    override suspend operator fun invoke(p1: CoroutineScope) = with(p1) {
            val homeJobs = targets.map { babyId ->
                async {
                    controller.loadBabySuspend(session, babyId, true)
                }
            }
            val timelineJob = async {
                controller.timeline.reloadBabiesIfLoaded(session, targetSet)
            }
            val insightsJob = async {
                controller.insights.reloadIfAffected(session, targetSet)
            }
            // Each home job is caught on its own, so one failing baby does not stop the others
            // from being collected. Cancellation is rethrown so it still stops the refresh.
            val homeFailures = homeJobs.map { job ->
                runCatching { job.await() }
                    .onFailure { if (it is CancellationException) throw it }
                    .exceptionOrNull()
            }
            // Timeline and insights failures are ignored; only cancellation propagates.
            runCatching { timelineJob.await() }
                .onFailure { if (it is CancellationException) throw it }
            runCatching { insightsJob.await() }
                .onFailure { if (it is CancellationException) throw it }
            homeFailures
        }
}
