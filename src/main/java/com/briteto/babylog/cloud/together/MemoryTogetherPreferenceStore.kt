/*
 * Keeps together-care preferences in one insertion-ordered map, so it behaves like the persistent
 * store without touching disk. Pair choices and active-pair pointers share the map and one
 * 1000-entry ceiling across all environments and users, and that ceiling is checked before a new
 * key is added. Every public method is @Synchronized, so a capacity check and the write after it
 * cannot interleave with another call.
 */
package com.briteto.babylog.cloud.together

import java.util.LinkedHashMap

/** In-memory preference store with the same capacity rules as the persistent one. */
internal class MemoryTogetherPreferenceStore : TogetherPreferenceStore {
    /**
     * Holds pair and pointer entries for every environment and user together, under keys built by
     * the shared key helpers.
     */
    private val entries = LinkedHashMap<String, String>()

    @Synchronized
    override fun pairPreference(
        environment: String,
        userId: String,
        firstBabyId: String,
        secondBabyId: String,
    ): TogetherPairPreference =
        TogetherPairPreference.fromWire(
            entries[
                togetherPairPreferenceKey(
                    environment,
                    userId,
                    firstBabyId,
                    secondBabyId,
                )
            ],
        )

    @Synchronized
    override fun setPairPreference(
        environment: String,
        userId: String,
        firstBabyId: String,
        secondBabyId: String,
        value: TogetherPairPreference,
    ) {
        val key =
            togetherPairPreferenceKey(
                environment,
                userId,
                firstBabyId,
                secondBabyId,
            )
        // UNDECIDED is stored as absence, so clearing a choice frees a slot instead of using one.
        if (value == TogetherPairPreference.UNDECIDED) {
            entries.remove(key)
        } else {
            // Overwriting an existing key always passes; a new key fails with
            // IllegalStateException once 1000 entries exist, e.g. at size 1000 a new pair is
            // rejected but an update is accepted.
            check(
                entries.containsKey(key) ||
                    entries.size < 1000,
            ) { "together_preference_capacity_exceeded" }
            entries[key] = value.wire
        }
    }

    @Synchronized
    override fun activePair(
        environment: String,
        userId: String,
    ): List<String>? =
        parseStoredPointer(
            entries[togetherPointerKey(environment, userId)],
        )

    @Synchronized
    override fun setActivePair(
        environment: String,
        userId: String,
        orderedBabyIds: List<String>,
    ) {
        val pair = validatedOrderedPair(orderedBabyIds)
        val key = togetherPointerKey(environment, userId)
        check(
            entries.containsKey(key) ||
                entries.size < 1000,
        ) { "together_preference_capacity_exceeded" }
        entries[key] =
            "${pair[0]},${pair[1]}"
    }

    @Synchronized
    override fun clearActivePair(
        environment: String,
        userId: String,
    ) {
        entries.remove(togetherPointerKey(environment, userId))
    }

    @Synchronized
    override fun clearAccount(
        environment: String,
        userId: String,
    ) {
        val prefix = accountPrefix(environment, userId)
        // filter copies the matching keys into a new list first, so removing from the map inside
        // forEach does not disturb the iteration.
        entries.keys.filter { it.startsWith(prefix) }.forEach(entries::remove)
    }

    @Synchronized
    override fun clearAll() {
        entries.clear()
    }

    @Synchronized
    internal fun snapshotEntriesForTest(): Map<String, String> =
        entries.toMap()

    override fun toString(): String =
        "MemoryTogetherPreferenceStore(contents=redacted)"
}
