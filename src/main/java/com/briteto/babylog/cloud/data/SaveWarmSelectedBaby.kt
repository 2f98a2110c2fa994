/*
 * Saves the expected token's baby id as the selected baby, throwing IllegalArgumentException when
 * that id is null.
 */
package com.briteto.babylog.cloud.data

internal suspend fun CloudRepository.saveWarmSelectedBaby(expected: CloudRepository.Token) =
    cache.saveSelectedBaby(environment, expected.identity.userId, requireNotNull(expected.babyId))
