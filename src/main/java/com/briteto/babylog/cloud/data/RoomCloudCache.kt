/*
 * Keeps the cloud sync cache in the local Room database, keyed by environment, user and baby
 * scope: cached events, sync windows, outbox operations, isolations, sessions and the account JSON
 * with its selected baby. Most writes run inside database.withTransaction, so an exception thrown
 * midway, such as StaleCloudStorage or a failed require, rolls back the whole step. Callers pass
 * an isCurrent check that is tested before and after the work, so a superseded caller aborts
 * without committing. bindSession decides when a session change isolates scopes through
 * isolateAccount and isolateScope, while clearScope and clearAccount remove data outright.
 */
package com.briteto.babylog.cloud.data

import androidx.room.withTransaction
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.offline.CloudAccountEntity
import com.briteto.babylog.cloud.offline.CloudIsolationEntity
import com.briteto.babylog.cloud.offline.CloudOutboxEntity
import com.briteto.babylog.cloud.offline.CloudSessionEntity
import com.briteto.babylog.cloud.offline.CloudSnapshot
import com.briteto.babylog.cloud.offline.CloudWindowEntity
import com.briteto.babylog.cloud.offline.OfflineScope
import com.briteto.babylog.cloud.offline.ScopedCloudEventEntity
import com.briteto.babylog.cloud.offline.StaleCloudStorage
import com.briteto.babylog.data.LocalDatabase
import kotlinx.serialization.json.jsonObject

class RoomCloudCache(private val database: LocalDatabase) : CloudCache {
    /**
     * Keeps one user's cache per environment by clearing every other user there first. If the
     * stored session differs from sessionId, all of this user's scopes are isolated before the new
     * session is saved.
     */
    override suspend fun bindSession(environment: String, user: String, sessionId: String, isCurrent: () -> Boolean) = database.withTransaction {
        if (!isCurrent()) throw StaleCloudStorage()
        val dao = database.cloudDao()
        dao.users(environment).filterNot { it == user }.forEach { clearAccount(environment, it) }
        if (dao.session(environment, user) != sessionId) isolateAccount(environment, user)
        dao.saveSession(CloudSessionEntity(environment, user, sessionId))
        if (!isCurrent()) throw StaleCloudStorage()
    }
    /**
     * Runs action in the same transaction as the checks, so its writes commit only if isCurrent
     * still holds afterwards. An empty sessionId skips the session comparison; otherwise the
     * stored session must equal it.
     */
    override suspend fun <T> guarded(environment: String, user: String, sessionId: String, isCurrent: () -> Boolean, action: suspend () -> T): T = database.withTransaction {
        if (!isCurrent()) throw StaleCloudStorage()
        if (sessionId.isNotEmpty() && database.cloudDao().session(environment, user) != sessionId) throw StaleCloudStorage()
        val result = action()
        if (!isCurrent()) throw StaleCloudStorage()
        result
    }
    override suspend fun isolations(environment: String, user: String): List<CloudIsolationEntity> = database.cloudDao().isolations(environment, user)
    override suspend fun isolateScope(scope: OfflineScope, reason: String, rejectedOperationId: String?): Unit = database.withTransaction {
        val dao = database.cloudDao()
        val previous = dao.isolations(scope.environment, scope.userId).firstOrNull { it.babyId == scope.babyId }
        // An existing ambiguous isolation, or a permission isolation for another rejected operation, becomes ambiguous
        val retain = previous?.reason == "ambiguous" || previous?.reason == "permission" && previous.rejectedOperationId != rejectedOperationId && reason != "auth"
        // With reason "auth", an existing isolation is kept unchanged. Example: a previous
        // permission isolation for operation A plus a new permission for B gives "ambiguous" with
        // a null operation id, while a second permission for A stays permission for A.
        val isolation = if (reason == "auth" && previous != null) previous else CloudIsolationEntity(scope.environment, scope.userId, scope.babyId, if (retain) "ambiguous" else reason, if (retain) null else rejectedOperationId)
        // Drops the account's selection when it points at the isolated baby; saveSelectedBaby does
        // nothing when no account is cached.
        if (selectedBaby(scope.environment, scope.userId) == scope.babyId) saveSelectedBaby(scope.environment, scope.userId, null)
        dao.saveIsolation(isolation)
        // Only the scope's cached event rows go here; unlike clearScope, this does not call
        // deleteScopeOperations.
        dao.deleteRows(scope.environment, scope.userId, scope.babyId)
        dao.clearLegacyScope(scope.userId, scope.babyId)
        // Reset the stored sync window of the isolated scope
        dao.window(scope.environment, scope.userId, scope.babyId)?.let {
            // Back to the first window with no cursor or bounds, and no offline writes until
            // access is verified again.
            dao.saveWindow(it.copy(cursor = null, nextJson = null, upperJson = null, windowIndex = 1, offlineEligible = false))
        }
    }
    override suspend fun isolateAccount(environment: String, user: String) = database.withTransaction {
        val dao = database.cloudDao()
        // Each scope is isolated as "auth" with the default rejected operation id, so scopes that
        // are already isolated keep their record. The account row is deleted afterwards, which
        // also drops its stored selection.
        dao.scopeIds(environment, user).forEach { isolateScope(OfflineScope(environment, user, it), "auth") }
        dao.deleteAccount(environment, user)
    }
    /**
     * Runs outside a transaction, with no isCurrent or session check.
     */
    override suspend fun releaseIsolation(scope: OfflineScope) {
        database.cloudDao().releaseIsolation(scope.environment, scope.userId, scope.babyId)
    }
    /**
     * Clears each user's account data, then the dao's argument-less clear; the two checks bracket
     * the work, so a stale caller rolls all of it back.
     */
    override suspend fun clearEnvironment(environment: String, isCurrent: () -> Boolean) = database.withTransaction {
        if (!isCurrent()) throw StaleCloudStorage()
        database.cloudDao().users(environment).forEach { clearAccount(environment, it) }
        database.cloudDao().clear()
        if (!isCurrent()) throw StaleCloudStorage()
    }

    /**
     * require throws before anything is cleared if there are more than 1000 events or any event
     * belongs to another baby. Rows are stored with version, deleted flag and raw JSON text, keyed
     * by user and baby but not environment.
     */
    override suspend fun replace(userId: String, babyId: String, events: List<CloudEvent>) = database.withTransaction {
        require(events.size <= 1000 && events.all { it.babyId == babyId })
        database.cloudDao().clear()
        database.cloudDao().insert(events.map { CloudEventEntity(userId, babyId, it.id, it.version, it.deleted, it.raw.toString()) })
    }

    override suspend fun clear() {
        database.cloudDao().clear()
    }

    /**
     * Returns the cached babies JSON passed through accountBabies, or null when no account row
     * exists.
     */
    override suspend fun account(environment: String, user: String): String? = database.cloudDao().account(environment, user)?.babiesJson?.let(::accountBabies)

    override suspend fun selectedBaby(environment: String, user: String): String? =
        accountSelection(database.cloudDao().account(environment, user)?.babiesJson)

    override suspend fun saveSelectedBaby(environment: String, user: String, babyId: String?) = database.withTransaction {
        val dao = database.cloudDao()
        // With no cached account there is nothing to update. The row is rewritten only when
        // applying the selection changes the JSON.
        val cached = dao.account(environment, user) ?: return@withTransaction
        val updated = accountWithSelection(accountBabies(cached.babiesJson), babyId)
        if (updated != cached.babiesJson) dao.saveAccount(cached.copy(babiesJson = updated))
    }

    override suspend fun saveAccount(environment: String, user: String, json: String) = database.withTransaction {
        val dao = database.cloudDao()
        // The current selection is read before writing, so new account JSON keeps the previously
        // selected baby, or null if no account was cached.
        val babyId = selectedBaby(environment, user)
        val selected = accountWithSelection(json, babyId)
        dao.saveAccount(CloudAccountEntity(environment, user, selected))
    }

    override suspend fun load(scope: OfflineScope): CloudSnapshot = database.withTransaction {
        val dao = database.cloudDao()
        // Each stored rawJson is parsed back into a JsonObject; malformed text throws and aborts
        // the load.
        val events = dao.rows(scope.environment, scope.userId, scope.babyId).map { CloudEvent(kotlinx.serialization.json.Json.parseToJsonElement(it.rawJson).jsonObject) }
        val operations = dao.operations(scope.environment, scope.userId, scope.babyId)
        // Bounds: at most 1000 events and 10,000 operations, and every event must belong to the
        // scope's baby. The window may be null.
        require(events.size <= 1000 && events.all { it.babyId == scope.babyId } && operations.size <= 10_000)
        CloudSnapshot(events, dao.window(scope.environment, scope.userId, scope.babyId), operations)
    }

    override suspend fun save(scope: OfflineScope, events: List<CloudEvent>, window: CloudWindowEntity, operation: CloudOutboxEntity?, completedId: String?, extraOperations: List<CloudOutboxEntity>, removedIds: List<String>) = database.withTransaction {
        require(events.size <= 1000 && events.all { it.babyId == scope.babyId })
        require(window.environment == scope.environment && window.userId == scope.userId && window.babyId == scope.babyId)
        val dao = database.cloudDao()
        // Replaces the scope's events as a whole by deleting, then saving, so any event missing
        // from the list disappears.
        dao.deleteRows(scope.environment, scope.userId, scope.babyId)
        dao.saveRows(events.map { ScopedCloudEventEntity(scope.environment, scope.userId, scope.babyId, it.id, it.raw.toString()) })
        dao.saveWindow(window)
        operation?.also {
            require(it.environment == scope.environment && it.userId == scope.userId && it.babyId == scope.babyId)
            dao.saveOperation(it)
        }
        extraOperations.forEach { extra ->
            require(extra.environment == scope.environment && extra.userId == scope.userId && extra.babyId == scope.babyId)
            dao.saveOperation(extra)
        }
        (removedIds + listOfNotNull(completedId)).forEach { dao.deleteOperation(scope.environment, scope.userId, scope.babyId, it) }
    }

    override suspend fun pendingCount(environment: String, user: String): Int = database.cloudDao().operationCount(environment, user)

    /**
     * Unlike isolateScope, this removes the scope's isolation, outbox operations and sync window
     * as well as its rows and selection.
     */
    override suspend fun clearScope(scope: OfflineScope) = database.withTransaction {
        if (selectedBaby(scope.environment, scope.userId) == scope.babyId) saveSelectedBaby(scope.environment, scope.userId, null)
        val dao = database.cloudDao()
        dao.releaseIsolation(scope.environment, scope.userId, scope.babyId)
        dao.clearLegacyScope(scope.userId, scope.babyId)
        dao.deleteRows(scope.environment, scope.userId, scope.babyId)
        dao.deleteScopeOperations(scope.environment, scope.userId, scope.babyId)
        dao.deleteScopeWindow(scope.environment, scope.userId, scope.babyId)
    }

    /**
     * Deletes each per-user table for the account, then runs the same argument-less clear used by
     * replace and clearEnvironment.
     */
    override suspend fun clearAccount(environment: String, user: String) = database.withTransaction {
        database.cloudDao().deleteIsolations(environment, user)
        database.cloudDao().deleteSession(environment, user)
        database.cloudDao().deleteAccountRows(environment, user)
        database.cloudDao().deleteAccountOperations(environment, user)
        database.cloudDao().deleteAccountWindows(environment, user)
        database.cloudDao().deleteAccount(environment, user)
        database.cloudDao().clear()
    }
}
