/*
 * Holds encoded baseline batches in a map keyed by each scope's storage key, with every operation
 * locked on the store instance.
 */
package com.briteto.babylog.cloud.baseline

import com.briteto.babylog.cloud.data.CloudIdentity

class MemoryBaselineBatchStore(
    private val values: MutableMap<String, String> = linkedMapOf(),
) : BaselineBatchStore {
    override fun read(scope: BaselineBatchScope): BaselineBatch? = synchronized(this) {
        values[scope.storageKey()]?.let { scope.valid(it) }
    }

    override fun write(scope: BaselineBatchScope, batch: BaselineBatch) = synchronized(this) {
        // read re-enters the same lock, so the stored batch is checked and replaced without
        // interleaving.
        read(scope).checkTransition(batch)
        val encoded = scope.encoded(batch)
        // Overwriting an existing key is always allowed; a new key is refused once 1000 entries
        // exist.
        require(values.containsKey(scope.storageKey()) || values.size < 1000)
        values[scope.storageKey()] = encoded
    }

    override fun clearBaby(environment: String, identity: CloudIdentity, babyId: String) = synchronized(this) {
        values.keys.filter { it.startsWith(accountKey(environment, identity)) && it == accountKey(environment, identity) + babyId.digest() }
            .forEach(values::remove)
    }

    override fun clearAccount(environment: String, identity: CloudIdentity) = synchronized(this) {
        values.keys.filter { it.startsWith(accountKey(environment, identity)) }.forEach(values::remove)
    }
}
