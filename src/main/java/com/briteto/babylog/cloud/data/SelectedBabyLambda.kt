/*
 * Returns the cached selected baby id for this environment and the token's user.
 */
package com.briteto.babylog.cloud.data

internal suspend fun CloudRepository.selectedBabyId(active: CloudRepository.Token): String? =
    cache.selectedBaby(environment, active.identity.userId)
