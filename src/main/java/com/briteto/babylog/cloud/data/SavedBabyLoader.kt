/*
 * Returns the selected baby id cached for the environment and the current token's user, reading
 * the holder at call time; the result may be null.
 */
package com.briteto.babylog.cloud.data

import kotlin.jvm.internal.Ref

internal class SavedBabyLoader(
    private val repository: CloudRepository,
    private val captured: Ref.ObjectRef<CloudRepository.Token>,
) {
    suspend operator fun invoke(): String? {
        return repository.cache.selectedBaby(
            repository.environment,
            captured.element.identity.userId,
        )
    }
}
