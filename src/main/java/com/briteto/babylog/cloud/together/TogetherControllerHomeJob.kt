/*
 * Suspend job that loads one baby by calling the controller's loadBabySuspend with the stored
 * session, baby id and true; the scope goes unused.
 */
package com.briteto.babylog.cloud.together

import kotlinx.coroutines.CoroutineScope

internal class TogetherControllerHomeJob constructor(
    private val controller: TogetherController,
    private val session: TogetherSession,
    private val babyId: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(p1: CoroutineScope) {
        controller.loadBabySuspend(session, babyId, true)
    }
}
