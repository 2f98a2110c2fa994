/*
 * Suspend action that clears the repository's confirmed cache for the identity captured at
 * construction.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.data.CloudIdentity

internal class ClearConfirmedCacheAction(
    private val model: CloudViewModel,
    private val identity: CloudIdentity,
) : suspend () -> Unit {
    override suspend fun invoke() {
        model.repository.clearConfirmedCache(identity)
    }
}
