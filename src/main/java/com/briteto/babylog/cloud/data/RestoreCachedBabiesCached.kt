/*
 * Builds a suspend lookup of the cached account string for this environment and the token's user.
 */
package com.briteto.babylog.cloud.data

internal fun CloudRepository.restoreCachedBabiesCached(captured: CloudRepository.Token): suspend () -> String? =
    { cache.account(environment, captured.identity.userId) }
