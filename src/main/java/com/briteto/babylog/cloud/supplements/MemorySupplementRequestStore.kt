/*
 * Keeps supplement requests in a process-local map, holding one encoded JSON string per scope
 * under receiptKey. Each read decodes that string as a plain request, a reminder intent or a
 * pending request. Every method locks the store instance, so the conditional writes and the
 * compare-and-clear check and update in one step.
 */
package com.briteto.babylog.cloud.supplements

import com.briteto.babylog.cloud.data.CloudIdentity
import kotlinx.serialization.json.JsonObject

class MemorySupplementRequestStore : SupplementRequestStore {
    private val requests = mutableMapOf<String, String>()

    @Synchronized
    override fun read(scope: SupplementScope): JsonObject? = requests[receiptKey(scope)]?.let { validated(scope, it) }

    @Synchronized
    override fun reminderIntent(scope: SupplementScope): SupplementReminderIntent? = requests[receiptKey(scope)]?.let { decodeReminder(scope, it) }

    @Synchronized
    override fun readPending(scope: SupplementScope): SupplementPendingRequest? = requests[receiptKey(scope)]?.let { decodePending(scope, it) }

    @Synchronized
    override fun clearIfMatching(scope: SupplementScope, expected: SupplementPendingRequest): Boolean {
        // The entry is dropped only if its decoded pending request equals expected, so a caller
        // holding a stale copy leaves a newer request in place.
        if (readPending(scope) != expected) return false
        requests.remove(receiptKey(scope))
        return true
    }

    @Synchronized
    override fun write(scope: SupplementScope, request: JsonObject) {
        val encoded = request.toString()
        // The return value is unused; the call runs the encoded text through the same check that
        // reads apply before it is stored.
        validated(scope, encoded)
        // Caps the map at 1000 keys: replacing an existing key always passes, but with 1000 keys
        // stored a new key throws IllegalStateException.
        check(requests.containsKey(receiptKey(scope)) || requests.size < 1000)
        requests[receiptKey(scope)] = encoded
    }

    @Synchronized
    override fun writeIfCurrent(scope: SupplementScope, request: JsonObject, isCurrent: () -> Boolean): Boolean {
        // isCurrent runs while the lock is held, and write re-enters that lock, so no other call
        // on this store can come between the check and the write.
        if (!isCurrent()) return false
        write(scope, request)
        return true
    }

    @Synchronized
    override fun writeWithReminderIfCurrent(
        scope: SupplementScope,
        request: JsonObject,
        reminder: SupplementReminderIntent,
        defaultAdjustment: Boolean,
        isCurrent: () -> Boolean,
    ): Boolean {
        if (!isCurrent()) return false
        val encoded = envelope(request, reminder, defaultAdjustment)
        validated(scope, encoded)
        check(requests.containsKey(receiptKey(scope)) || requests.size < 1000)
        requests[receiptKey(scope)] = encoded
        return true
    }

    @Synchronized
    override fun clear(scope: SupplementScope) {
        requests.remove(receiptKey(scope))
    }

    @Synchronized
    override fun clearAccount(environment: String, identity: CloudIdentity) {
        val prefix = accountKey(environment, identity)
        // filter copies the matching keys into a list first, so removal does not change the key
        // set while it is being iterated.
        requests.keys.filter { it.startsWith(prefix) }.forEach(requests::remove)
    }
}
