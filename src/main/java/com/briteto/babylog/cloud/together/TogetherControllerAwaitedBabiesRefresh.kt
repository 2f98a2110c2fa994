/*
 * Wraps the controller's refreshBabiesAwaited as a suspending function value taking a session and
 * id set.
 */
package com.briteto.babylog.cloud.together

private class TogetherControllerAwaitedBabiesRefresh(private val receiver: TogetherController) :
    suspend (TogetherSession, Set<String>) -> Unit {
    override suspend fun invoke(p1: TogetherSession, p2: Set<String>) =
        receiver.refreshBabiesAwaited(p1, p2)
}
