/*
 * Persists encoded baseline batches as strings in a private SharedPreferences file named from the
 * digested environment, one per scope storage key. Every call requires the store's own environment
 * and locks on the preferences object, so reads, capped writes and clears do not interleave.
 */
package com.briteto.babylog.cloud.baseline

import android.content.Context

import com.briteto.babylog.cloud.data.CloudIdentity

class PreferencesBaselineBatchStore(context: Context, private val environment: String) : BaselineBatchStore {
    private val preferences = context.applicationContext.getSharedPreferences(
        "baseline_batches_${environment.digest()}",
        Context.MODE_PRIVATE,
    )

    override fun read(scope: BaselineBatchScope): BaselineBatch? = synchronized(preferences) {
        require(scope.environment == environment)
        preferences.getString(scope.storageKey(), null)?.let { scope.valid(it) }
    }

    override fun write(scope: BaselineBatchScope, batch: BaselineBatch) = synchronized(preferences) {
        require(scope.environment == environment)
        // read takes the same monitor again, which JVM locks allow, keeping the check and the
        // commit under one lock.
        read(scope).checkTransition(batch)
        val encoded = scope.encoded(batch)
        require(preferences.contains(scope.storageKey()) || preferences.all.size < 1000)
        // commit writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(preferences.edit().putString(scope.storageKey(), encoded).commit()) { "baseline_batch_storage_failed" }
    }

    override fun clearBaby(environment: String, identity: CloudIdentity, babyId: String) = synchronized(preferences) {
        require(environment == this.environment)
        val editor = preferences.edit()
        // Only the key equal to the account prefix plus the digested baby id matches.
        preferences.all.keys.filter { it.startsWith(accountKey(environment, identity)) && it == accountKey(environment, identity) + babyId.digest() }
            .forEach(editor::remove)
        check(editor.commit())
    }

    override fun clearAccount(environment: String, identity: CloudIdentity) = synchronized(preferences) {
        require(environment == this.environment)
        val editor = preferences.edit()
        preferences.all.keys.filter { it.startsWith(accountKey(environment, identity)) }.forEach(editor::remove)
        check(editor.commit())
    }
}
