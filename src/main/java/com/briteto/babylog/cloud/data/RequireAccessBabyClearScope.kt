/*
 * Builds a suspend action that clears the cache scope derived from the token.
 */
package com.briteto.babylog.cloud.data

internal fun CloudRepository.requireAccessBabyClearScope(token: CloudRepository.Token): suspend () -> Unit = {
    cache.clearScope(offlineScope(token))
}
