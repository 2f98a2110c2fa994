/*
 * Returns the cached isolation entries for the repository environment and the token's user,
 * reading the token from the holder at call time, so a later assignment is used.
 */
package com.briteto.babylog.cloud.data

import com.briteto.babylog.cloud.offline.CloudIsolationEntity
import kotlin.jvm.internal.Ref

internal class IsolatedBabiesLoader(
    private val repository: CloudRepository,
    private val captured: Ref.ObjectRef<CloudRepository.Token>,
) {
    suspend operator fun invoke(): List<CloudIsolationEntity> =
        repository.cache.isolations(repository.environment, captured.element.identity.userId)
}
