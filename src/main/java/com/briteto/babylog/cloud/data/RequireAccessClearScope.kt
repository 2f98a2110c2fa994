package com.briteto.babylog.cloud.data

/**
 * Returns a deferred action; nothing is cleared until the caller invokes it.
 */
private fun CloudRepository.requireAccessClearScope(token: CloudRepository.Token): suspend () -> Unit = {
    cache.clearScope(offlineScope(token))
}
