/*
 * Suspend query that asks the repository for its pending count on every call.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.data.CloudRepository

internal class PendingCountQuery(
    private val repository: CloudRepository,
) : suspend () -> Int {
    override suspend fun invoke(): Int = repository.pendingCount()
}
