package com.briteto.babylog.cloud.data

import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.offline.OfflineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * Clears the baby's cached scope and drops it from the cached account snapshot.
 * Returns null when there is no cached account snapshot.
 */
internal suspend fun CloudRepository.forgetCachedBaby(
        expected: CloudIdentity,
        babyId: String,
    ): Unit? {
        // The scope is cleared before the snapshot lookup, so it is cleared even when null is
        // returned.
        cache.clearScope(OfflineScope(environment, expected.userId, babyId))
        val accountSnapshot = cache.account(environment, expected.userId) ?: return null
        val remaining = JsonArray(
            Json.parseToJsonElement(accountSnapshot).jsonArray
                .filterNot { it.jsonObject.text("id").equals(babyId, true) },
        )
        cache.saveAccount(environment, expected.userId, remaining.toString())
        return Unit
    }
