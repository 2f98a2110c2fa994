/*
 * Retries pending repository work only, with no change refresh and no supplement load.
 */
package com.briteto.babylog.cloud.ui

private class RetrySequence(
    private val model: CloudViewModel,
) {
    suspend operator fun invoke() {
        model.repository.retryPending()
    }
}
