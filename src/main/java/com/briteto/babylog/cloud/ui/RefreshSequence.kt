/*
 * Refreshes changes, then retries pending repository work, then reloads free supplements, in that
 * fixed order.
 */
package com.briteto.babylog.cloud.ui

private class RefreshSequence(
    private val model: CloudViewModel,
) {
    suspend operator fun invoke() {
        model.repository.refreshChanges()
        model.repository.retryPending()
        model.freeSupplements.load()
    }
}
