/*
 * Builds an OfflineScope from the repository environment, the token's user id and the given id,
 * then asks the repository cache to clear that scope.
 */
package com.briteto.babylog.cloud.data

import com.briteto.babylog.cloud.offline.OfflineScope

internal class ScopeClearer(
    private val repository: CloudRepository,
    private val token: CloudRepository.Token,
    private val id: String,
) {
    suspend operator fun invoke() {
        repository.cache.clearScope(
            OfflineScope(repository.environment, token.identity.userId, id),
        )
    }
}
