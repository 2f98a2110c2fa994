/*
 * Stores the given baby id as the selected baby in the cache, keyed by the repository environment
 * and the actor's user id.
 */
package com.briteto.babylog.cloud.data

internal class SaveSelectedBabyAction(
    private val repository: CloudRepository,
    private val actor: CloudIdentity,
    private val id: String,
) {
    suspend operator fun invoke() {
        repository.cache.saveSelectedBaby(repository.environment, actor.userId, id)
    }
}
