/*
 * Suspend job that calls the controller's timeline reloadBabiesIfLoaded with the stored session
 * and target set; the scope is unused.
 */
package com.briteto.babylog.cloud.together

import kotlinx.coroutines.CoroutineScope

internal class TogetherControllerTimelineJob constructor(
    private val controller: TogetherController,
    private val session: TogetherSession,
    private val targetSet: Set<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(p1: CoroutineScope) {
        controller.timeline.reloadBabiesIfLoaded(session, targetSet)
    }
}
