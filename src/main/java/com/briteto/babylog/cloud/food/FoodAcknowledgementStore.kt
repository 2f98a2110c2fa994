/*
 * Keeps the last 300 acknowledged observation ids for each user and baby, in SharedPreferences
 * when a context is given and otherwise only in an in-memory map. Ids are canonicalized and stored
 * as one comma-joined string per scope.
 */
package com.briteto.babylog.cloud.food

import android.content.Context

import com.briteto.babylog.cloud.model.canonicalId

import java.security.MessageDigest

class FoodAcknowledgementStore(context: Context? = null, environment: String = "isolated") {
    private val memory = mutableMapOf<String, List<String>>()
    // Preference file name is derived from a SHA-256 hash of the environment.
    private val preferenceName = "food_observation_acknowledgements_" +
        MessageDigest.getInstance("SHA-256").digest(environment.toByteArray()).joinToString("") { "%02x".format(it) }
    private val preferences = context?.applicationContext?.getSharedPreferences(
        preferenceName,
        Context.MODE_PRIVATE,
    )

    private fun key(scope: FoodScope): String = "${scope.identity.userId}:${scope.babyId}"

    /**
     * Stored preferences take precedence over memory, and any id that canonicalId rejects is
     * silently dropped.
     */
    fun load(scope: FoodScope): Set<String> = (preferences?.getString(key(scope), null)?.split(',')
        ?: memory[key(scope)]
        ?: emptyList())
        .filter { runCatching { canonicalId(it) }.isSuccess }
        .takeLast(300)
        .toSet()

    fun add(scope: FoodScope, ids: Collection<String>): Set<String> {
        // distinct keeps an id at its earliest position, so re-adding an id does not move it. With
        // 300 stored ids and 2 new ones, the 2 oldest are dropped. New ids go through canonicalId
        // here without the guard used in load.
        val updated = (load(scope).map { it } + ids.map { canonicalId(it) }).distinct().takeLast(300)
        memory[key(scope)] = updated
        preferences?.edit()?.putString(key(scope), updated.joinToString(","))?.apply()
        return updated.toSet()
    }

    fun clear(scope: FoodScope) {
        memory.remove(key(scope))
        preferences?.edit()?.remove(key(scope))?.apply()
    }

    fun clearAccount(userId: String) {
        // The trailing colon stops user u1 from matching keys that belong to u10.
        val prefix = "$userId:"
        memory.keys.filter { it.startsWith(prefix) }.forEach { memory.remove(it) }
        preferences?.let { prefs ->
            prefs.edit().apply { prefs.all.keys.filter { it.startsWith(prefix) }.forEach { remove(it) } }.apply()
        }
    }
}
