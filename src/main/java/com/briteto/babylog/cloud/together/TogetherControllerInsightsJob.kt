/*
 * Suspend job that calls the controller's insights reloadIfAffected with the stored session and
 * target set; the scope argument is never used.
 */
package com.briteto.babylog.cloud.together

import kotlinx.coroutines.CoroutineScope

internal class TogetherControllerInsightsJob constructor(
    private val controller: TogetherController,
    private val session: TogetherSession,
    private val targetSet: Set<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(p1: CoroutineScope) {
        controller.insights.reloadIfAffected(session, targetSet)
    }
}
