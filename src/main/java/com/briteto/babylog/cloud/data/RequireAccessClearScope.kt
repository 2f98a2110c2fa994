/*
 * Same body as requireAccessBabyClearScope: a suspend action clearing the token's offline cache
 * scope.
 */
package com.briteto.babylog.cloud.data

internal fun CloudRepository.requireAccessClearScope(token: CloudRepository.Token): suspend () -> Unit = {
    cache.clearScope(offlineScope(token))
}
