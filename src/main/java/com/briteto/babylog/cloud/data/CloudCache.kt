/*
 * Describes the offline store for cloud data, covering events, per-scope windows, outbox
 * operations, account JSON, selected baby, isolations and session binding. Several defaults fall
 * back to coarser operations: save writes only events, clearScope clears the whole account, and
 * clearAccount clears everything. An implementation that overrides only the required members
 * therefore wipes more than the caller asked for.
 */
package com.briteto.babylog.cloud.data

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.offline.CloudIsolationEntity
import com.briteto.babylog.cloud.offline.CloudOutboxEntity
import com.briteto.babylog.cloud.offline.CloudSnapshot
import com.briteto.babylog.cloud.offline.CloudWindowEntity
import com.briteto.babylog.cloud.offline.OfflineScope

interface CloudCache {
    /**
     * By default the scope is ignored and the snapshot has no events, a null middle field and an
     * empty list.
     */
    suspend fun load(scope: OfflineScope): CloudSnapshot =
        CloudSnapshot(emptyList(), null, emptyList())
    suspend fun replace(userId: String, babyId: String, events: List<CloudEvent>)
    /**
     * The default save discards the window, operation, completedId, extraOperations and
     * removedIds, and replaces events keyed by user and baby only, without the environment.
     */
    suspend fun save(
        scope: OfflineScope,
        events: List<CloudEvent>,
        window: CloudWindowEntity,
        operation: CloudOutboxEntity? = null,
        completedId: String? = null,
        extraOperations: List<CloudOutboxEntity> = emptyList(),
        removedIds: List<String> = emptyList(),
    ) = replace(scope.userId, scope.babyId, events)

    /**
     * Account and selected-baby storage default to no-ops, so the readers below return null.
     */
    suspend fun saveAccount(environment: String, user: String, json: String) {}
    suspend fun account(environment: String, user: String): String? = null
    suspend fun saveSelectedBaby(environment: String, user: String, babyId: String?) {}
    suspend fun selectedBaby(environment: String, user: String): String? = null
    suspend fun isolateScope(scope: OfflineScope, reason: String, rejectedOperationId: String? = null)
    suspend fun isolateAccount(environment: String, user: String)
    suspend fun isolations(environment: String, user: String): List<CloudIsolationEntity>
    suspend fun releaseIsolation(scope: OfflineScope)
    suspend fun bindSession(environment: String, user: String, sessionId: String, isCurrent: () -> Boolean)
    /**
     * Defaults to 0 pending rather than null, meaning unknown.
     */
    suspend fun pendingCount(environment: String, user: String): Int? = 0
    /**
     * Clears every baby for the scope's environment and user, not just this scope's baby.
     */
    suspend fun clearScope(scope: OfflineScope) = clearAccount(scope.environment, scope.userId)
    suspend fun <T> guarded(
        environment: String,
        user: String,
        sessionId: String,
        isCurrent: () -> Boolean,
        action: suspend () -> T,
    ): T
    /**
     * Ignores environment and user and falls through to clearing the entire cache.
     */
    suspend fun clearAccount(environment: String, user: String) = clear()
    suspend fun clearEnvironment(environment: String, isCurrent: () -> Boolean)
    suspend fun clear()
}
