/*
 * Builds a suspend lookup of the cached selected-baby value for this environment and the token's
 * user.
 */
package com.briteto.babylog.cloud.data

internal fun CloudRepository.restoreCachedBabiesSaved(captured: CloudRepository.Token): suspend () -> String? =
    { cache.selectedBaby(environment, captured.identity.userId) }
