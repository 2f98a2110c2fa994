package com.briteto.babylog.cloud.supplements

import com.briteto.babylog.cloud.data.CloudIdentity
import kotlinx.serialization.json.JsonObject

interface SupplementRequestStore {
    fun read(scope: SupplementScope): JsonObject?
    fun write(scope: SupplementScope, request: JsonObject)
    fun clearAccount(environment: String, identity: CloudIdentity)
    fun clear(scope: SupplementScope)
    fun clearIfMatching(scope: SupplementScope, expected: SupplementPendingRequest): Boolean

    /**
     * Passes only environment and identity, so the scope's baby id plays no part.
     */
    fun clearAccount(scope: SupplementScope) = clearAccount(scope.environment, scope.identity)

    /**
     * Clears the baby's scope with 0L as the scope's last value.
     */
    fun clearBaby(environment: String, identity: CloudIdentity, babyId: String) = clear(
        SupplementScope(environment, identity, babyId, 0L),
    )

    fun writeIfCurrent(
        scope: SupplementScope,
        request: JsonObject,
        isCurrent: () -> Boolean,
    ): Boolean {
        // isCurrent is checked once before the write; a change after this check is not seen.
        if (!isCurrent()) return false
        write(scope, request)
        return true
    }

    fun writeWithReminderIfCurrent(
        scope: SupplementScope,
        request: JsonObject,
        reminder: SupplementReminderIntent,
        defaultAdjustment: Boolean = false,
        isCurrent: () -> Boolean,
    ): Boolean

    /**
     * Stores that do not override this report no reminder intent.
     */
    fun reminderIntent(scope: SupplementScope): SupplementReminderIntent? = null

    fun readPending(scope: SupplementScope): SupplementPendingRequest
}
