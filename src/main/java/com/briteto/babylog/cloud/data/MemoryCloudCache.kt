/*
 * Keeps offline cloud state in memory, all keyed by environment and user: snapshots of events, the
 * window and queued operations for each scope, account JSON, bound session ids, and isolation
 * barriers for each scope. bindSession, guarded and clearEnvironment run through transaction. It
 * serializes them on one mutex and restores all four maps if the action throws or isCurrent turns
 * false. The other methods read and write the maps without taking the lock themselves. Isolating a
 * scope hides its events but keeps its queued operations, while clearing removes the scope's data
 * outright.
 */
package com.briteto.babylog.cloud.data

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.offline.CloudIsolationEntity
import com.briteto.babylog.cloud.offline.CloudOutboxEntity
import com.briteto.babylog.cloud.offline.CloudSnapshot
import com.briteto.babylog.cloud.offline.CloudWindowEntity
import com.briteto.babylog.cloud.offline.OfflineScope
import com.briteto.babylog.cloud.offline.StaleCloudStorage
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MemoryCloudCache : CloudCache {
    private val snapshots = mutableMapOf<OfflineScope, CloudSnapshot>()
    /**
     * Values are account JSON with the selected baby merged in by accountWithSelection and read
     * back through accountBabies and accountSelection.
     */
    private val accounts = mutableMapOf<Pair<String, String>, String>()
    private val sessions = mutableMapOf<Pair<String, String>, String>()
    private val barriers = mutableMapOf<OfflineScope, CloudIsolationEntity>()
    private val transactions = Mutex()

    // Runs the action under the lock; if it fails or the storage went stale meanwhile, all maps are rolled back.
    private suspend fun <T> transaction(isCurrent: () -> Boolean, action: suspend () -> T): T {
        // A coroutine Mutex is not reentrant, so an action that calls another transactional method
        // of this class would suspend forever.
        transactions.withLock {
            if (!isCurrent()) throw StaleCloudStorage()
            // toMap takes shallow copies, so rollback works because the methods replace map
            // entries instead of mutating the stored values.
            val previousSnapshots = snapshots.toMap()
            val previousAccounts = accounts.toMap()
            val previousSessions = sessions.toMap()
            val previousBarriers = barriers.toMap()
            return try {
                // A check that fails after the action has finished still rolls its writes back.
                action().also { if (!isCurrent()) throw StaleCloudStorage() }
            } catch (error: Throwable) {
                snapshots.clear(); snapshots.putAll(previousSnapshots)
                accounts.clear(); accounts.putAll(previousAccounts)
                sessions.clear(); sessions.putAll(previousSessions)
                barriers.clear(); barriers.putAll(previousBarriers)
                // Throwable also covers cancellation, so a cancelled action is rolled back too,
                // and the original error is rethrown unchanged.
                throw error
            }
        }
    }

    override suspend fun bindSession(
        environment: String,
        user: String,
        sessionId: String,
        isCurrent: () -> Boolean
    ) = transaction(isCurrent) {
        // Drop every other account known in this environment.
        val knownAccounts = sessions.keys + accounts.keys +
            snapshots.keys.map { it.environment to it.userId } +
            barriers.keys.map { it.environment to it.userId }
        // The key sets and mapped lists merge into a Set, so a user known through several maps is
        // cleared once.
        knownAccounts
            .filter { it.first == environment && it.second != user }
            .forEach { clearAccount(environment, it.second) }
        // A first binding also counts as a change, since a missing id is never equal to sessionId.
        // The user's scopes are isolated with reason "auth" before the new id is stored.
        if (sessions[environment to user] != sessionId) isolateAccount(environment, user)
        sessions[environment to user] = sessionId
    }

    override suspend fun <T> guarded(
        environment: String,
        user: String,
        sessionId: String,
        isCurrent: () -> Boolean,
        action: suspend () -> T
    ): T = transaction(isCurrent) {
        // An empty sessionId skips the session check, and the action still runs inside the
        // rollback transaction.
        if (sessionId.isNotEmpty() && sessions[environment to user] != sessionId) throw StaleCloudStorage()
        action()
    }

    override suspend fun isolations(environment: String, user: String) =
        barriers.filterKeys { it.environment == environment && it.userId == user }.values.toList()

    override suspend fun isolateScope(
        scope: OfflineScope,
        reason: String,
        rejectedOperationId: String?
    ) {
        // A scope that stops being usable must not stay the selected baby.
        if (selectedBaby(scope.environment, scope.userId) == scope.babyId)
            saveSelectedBaby(scope.environment, scope.userId, null)
        val current = barriers[scope]
        // A second, different permission rejection (or an existing ambiguous one) makes the cause ambiguous.
        val ambiguousCombination =
            current?.reason == "ambiguous" ||
            (
                current?.reason == "permission" &&
                    current.rejectedOperationId != rejectedOperationId &&
                    reason != "auth"
            )
        // An "auth" isolation never replaces an existing barrier, so an earlier cause survives.
        // For example, an existing permission barrier for operation "a" plus a new permission
        // rejection of "b" gives "ambiguous" with no operation id, while "a" again keeps it
        // unchanged.
        barriers[scope] = if (reason == "auth" && current != null) current else CloudIsolationEntity(
            scope.environment,
            scope.userId,
            scope.babyId,
            if (ambiguousCombination) "ambiguous" else reason,
            if (ambiguousCombination) null else rejectedOperationId
        )
        // Without a snapshot only the barrier is recorded. Otherwise queued operations survive
        // while events and window bounds are wiped, the window goes back to the first one, and it
        // takes no offline writes until access is verified again.
        val snapshot = snapshots[scope] ?: return
        snapshots[scope] = snapshot.copy(
            events = emptyList(),
            window = snapshot.window?.copy(
                cursor = null,
                nextJson = null,
                upperJson = null,
                windowIndex = 1,
                offlineEligible = false
            )
        )
    }

    override suspend fun isolateAccount(environment: String, user: String) {
        // Only scopes that have a snapshot get a barrier, and dropping the account JSON also drops
        // its selected baby.
        snapshots.keys
            .filter { it.environment == environment && it.userId == user }
            .forEach { isolateScope(it, "auth") }
        accounts.remove(environment to user)
    }

    override suspend fun releaseIsolation(scope: OfflineScope) {
        // Only the barrier goes; events and window bounds wiped by isolateScope are not restored
        // here.
        barriers.remove(scope)
    }

    override suspend fun clearEnvironment(environment: String, isCurrent: () -> Boolean) =
        transaction(isCurrent) {
            val knownAccounts = sessions.keys + accounts.keys +
                snapshots.keys.map { it.environment to it.userId } +
                barriers.keys.map { it.environment to it.userId }
            knownAccounts
                .filter { it.first == environment }
                .forEach { clearAccount(environment, it.second) }
        }

    /**
     * These two calls are no-ops in this implementation.
     */
    override suspend fun replace(userId: String, babyId: String, events: List<CloudEvent>) = Unit
    override suspend fun clear() = Unit
    override suspend fun load(scope: OfflineScope) =
        snapshots[scope] ?: CloudSnapshot(emptyList(), null, emptyList())
    override suspend fun account(environment: String, user: String) =
        accounts[environment to user]?.let(::accountBabies)

    override suspend fun selectedBaby(environment: String, user: String) =
        accountSelection(accounts[environment to user])

    override suspend fun saveSelectedBaby(environment: String, user: String, babyId: String?) {
        // With no stored account the selection is discarded.
        accounts[environment to user]?.let {
            accounts[environment to user] = accountWithSelection(accountBabies(it), babyId)
        }
    }

    override suspend fun saveAccount(environment: String, user: String, json: String) {
        // The current selection is read before the overwrite so that a refreshed account keeps it.
        accounts[environment to user] = accountWithSelection(json, selectedBaby(environment, user))
    }

    override suspend fun save(
        scope: OfflineScope,
        events: List<CloudEvent>,
        window: CloudWindowEntity,
        operation: CloudOutboxEntity?,
        completedId: String?,
        extraOperations: List<CloudOutboxEntity>,
        removedIds: List<String>
    ) {
        // Merge example: previous queue a(t=1), b(t=2), completedId "a", and writes b'(t=5),
        // c(t=3). The a entry goes as completed and b is replaced by its write, giving c then b'
        // ordered by createdMillis.
        val writes = listOfNotNull(operation) + extraOperations
        val previous = snapshots[scope]?.operations.orEmpty()
        snapshots[scope] = CloudSnapshot(
            events.toList(),
            window,
            (
                previous.filter {
                    it.id != completedId &&
                        it.id !in removedIds &&
                        writes.none { write -> write.id == it.id }
                } + writes
            ).sortedBy { it.createdMillis }
        )
    }

    override suspend fun pendingCount(environment: String, user: String) =
        snapshots.filterKeys { it.environment == environment && it.userId == user }.values.sumOf { it.operations.size }

    override suspend fun clearScope(scope: OfflineScope) {
        // Unlike isolateScope, this discards queued operations as well as the barrier.
        if (selectedBaby(scope.environment, scope.userId) == scope.babyId)
            saveSelectedBaby(scope.environment, scope.userId, null)
        snapshots.remove(scope)
        barriers.remove(scope)
    }

    override suspend fun clearAccount(environment: String, user: String) {
        // Removing the session too means the next bindSession for this user sees no id and
        // isolates again.
        snapshots.keys.removeAll { it.environment == environment && it.userId == user }
        accounts.remove(environment to user)
        barriers.keys.removeAll { it.environment == environment && it.userId == user }
        sessions.remove(environment to user)
    }
}
