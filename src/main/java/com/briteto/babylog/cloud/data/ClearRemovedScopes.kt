/*
 * Clears each id in removed in list order, wrapping every clear in its own repository.storage
 * call; an empty list does nothing.
 */
package com.briteto.babylog.cloud.data

internal class ClearRemovedScopes(
    private val repository: CloudRepository,
    private val token: CloudRepository.Token,
    private val removed: List<String>,
) {
    suspend operator fun invoke() {
        for (s in removed) {
            repository.storage { ScopeClearer(repository, token, s)() }
        }
    }
}
