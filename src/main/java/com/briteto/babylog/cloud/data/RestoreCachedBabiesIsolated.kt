/*
 * Builds a suspend lookup returning the cached isolation entries stored for this environment and
 * the token's user id.
 */
package com.briteto.babylog.cloud.data

import com.briteto.babylog.cloud.offline.CloudIsolationEntity

internal fun CloudRepository.restoreCachedBabiesIsolated(captured: CloudRepository.Token): suspend () -> List<CloudIsolationEntity> =
    { cache.isolations(environment, captured.identity.userId) }
