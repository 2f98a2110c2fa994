/*
 * Writes the given id to the cache as the selected baby for the token's user in the repository's
 * environment.
 */
package com.briteto.babylog.cloud.data

internal suspend fun CloudRepository.saveSelectedBabyWrite(
    token: CloudRepository.Token,
    id: String
) = cache.saveSelectedBaby(environment, token.identity.userId, id)
