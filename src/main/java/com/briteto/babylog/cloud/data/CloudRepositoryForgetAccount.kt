/*
 * Clears the expected user's cached account in the repository's environment, without the identity
 * check that clearGuardedAccountCache applies.
 */
package com.briteto.babylog.cloud.data

internal suspend fun CloudRepository.forgetAccount(expected: CloudIdentity) {
        cache.clearAccount(environment, expected.userId)
    }
