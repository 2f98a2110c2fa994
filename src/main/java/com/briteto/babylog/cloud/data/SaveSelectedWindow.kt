/*
 * Saves every current row, the token's window and the updated outbox entry to the cache under the
 * token's offline scope, then releases isolation for that same scope.
 */
package com.briteto.babylog.cloud.data

import com.briteto.babylog.cloud.offline.CloudOutboxEntity

internal suspend fun CloudRepository.saveSelectedWindow(
    token: CloudRepository.Token,
    access: Pair<Boolean, Boolean>,
    updated: CloudOutboxEntity?
) {
    // Only access.first reaches the saved window, as its offlineEligible flag.
    cache.save(
        token.offlineScope(),
        rows.values.toList(),
        token.window().copy(
            offlineEligible = access.first
        ),
        updated
    )
    // Runs only after cache.save returns, so an exception from the save skips this release.
    cache.releaseIsolation(token.offlineScope())
}
