package com.briteto.babylog.cloud.data

/**
 * True only while the gateway reports an identity equal to the one the caller started with.
 */
internal fun CloudRepository.expectedIdentityStillCurrent(expected: CloudIdentity): Boolean =
    gateway.identity() == expected

/** Clears the cached account, guarded so it only runs while [expected] is still the current identity. */
internal suspend fun CloudRepository.clearGuardedAccountCache(expected: CloudIdentity) {
    cache.guarded(
        environment,
        expected.userId,
        expected.sessionId,
        { expectedIdentityStillCurrent(expected) },
    ) {
        cache.clearAccount(environment, expected.userId)
    }
}
