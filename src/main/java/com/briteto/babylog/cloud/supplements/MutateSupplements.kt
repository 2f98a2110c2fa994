/*
 * Runs a supplement change under a scope and turns ordinary exceptions into failures, while
 * letting cancellation pass through.
 */
package com.briteto.babylog.cloud.supplements

import java.util.concurrent.CancellationException

private suspend fun FreeSupplementsController.mutate(
    block: suspend (SupplementScope) -> Unit,
    scope: SupplementScope,
    planOperation: SupplementPlanOperation,
) {
    try {
        try {
            block(scope)
        } catch (exception: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as a failure.
            throw exception
        } catch (exception: Exception) {
            fail(scope, exception, planOperation)
            // Returning here still runs the finally reset below.
            if (!isCurrent(scope)) return
        }
    } finally {
        // Only reset the saving state while this scope is still the active one.
        if (isCurrent(scope)) {
            mutableState.value = mutableState.value.copy(
                busy = false,
                pendingIds = emptySet(),
            )
        }
    }
}
