/*
 * Declares the storage operations behind the offline cache. Most rows are keyed by environment,
 * user and baby id. Event rows come in two shapes: CloudEventEntity is keyed by user and baby
 * only, while ScopedCloudEventEntity also carries the environment. Apart from the argument-less
 * clear, no single member removes all of one account's data. Account-wide deletes for the account,
 * isolations, session, windows, operations and rows are separate calls, so a caller clearing an
 * account must invoke each of them.
 */
package com.briteto.babylog.cloud.data

import com.briteto.babylog.cloud.offline.CloudAccountEntity
import com.briteto.babylog.cloud.offline.CloudIsolationEntity
import com.briteto.babylog.cloud.offline.CloudOutboxEntity
import com.briteto.babylog.cloud.offline.CloudSessionEntity
import com.briteto.babylog.cloud.offline.CloudWindowEntity
import com.briteto.babylog.cloud.offline.ScopedCloudEventEntity

interface CloudCacheDao {
    suspend fun account(env: String, user: String): CloudAccountEntity?
    suspend fun saveAccount(row: CloudAccountEntity)
    suspend fun deleteAccount(env: String, user: String)
    suspend fun isolations(env: String, user: String): List<CloudIsolationEntity>
    suspend fun saveIsolation(row: CloudIsolationEntity)
    suspend fun releaseIsolation(env: String, user: String, baby: String)
    suspend fun deleteIsolations(env: String, user: String)
    /**
     * Returns a plain String, not the CloudSessionEntity that saveSession stores.
     */
    suspend fun session(env: String, user: String): String?
    suspend fun saveSession(row: CloudSessionEntity)
    suspend fun deleteSession(env: String, user: String)
    suspend fun users(env: String): List<String>
    suspend fun clear()
    /**
     * insert and scoped take no environment, matching the CloudEventEntity key of user and baby.
     */
    suspend fun insert(rows: List<CloudEventEntity>)

    suspend fun scoped(userId: String, babyId: String): List<CloudEventEntity>

    suspend fun rows(env: String, user: String, baby: String): List<ScopedCloudEventEntity>
    suspend fun saveRows(rows: List<ScopedCloudEventEntity>)
    suspend fun deleteRows(env: String, user: String, baby: String)
    suspend fun window(env: String, user: String, baby: String): CloudWindowEntity?
    suspend fun scopeIds(env: String, user: String): List<String>
    suspend fun deleteAccountWindows(env: String, user: String)
    suspend fun deleteAccountOperations(env: String, user: String)
    suspend fun saveWindow(row: CloudWindowEntity)
    suspend fun deleteScopeWindow(env: String, user: String, baby: String)
    suspend fun operations(env: String, user: String, baby: String): List<CloudOutboxEntity>
    /**
     * Counts operations across the whole account, unlike operations, which reads one baby's scope.
     */
    suspend fun operationCount(env: String, user: String): Int
    suspend fun saveOperation(row: CloudOutboxEntity)
    /**
     * Deleting a single operation needs all four keys.
     */
    suspend fun deleteOperation(env: String, user: String, baby: String, id: String)
    suspend fun deleteScopeOperations(env: String, user: String, baby: String)
    /**
     * Takes no environment, so it is keyed like the CloudEventEntity rows.
     */
    suspend fun clearLegacyScope(user: String, baby: String)
    suspend fun deleteAccountRows(env: String, user: String)
}
