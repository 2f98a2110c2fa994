/*
 * Persists per-scope encoded requests in a SharedPreferences file named from
 * fingerprint(environment), so each environment gets its own file. Every public method locks on
 * the preferences object. Methods check that the scope belongs to this store's environment. Writes
 * use commit, and a false result becomes an IllegalStateException, so a failed disk write does not
 * pass unnoticed. Reads decode the stored string on each call.
 */
package com.briteto.babylog.cloud.supplements

import android.content.Context
import android.content.SharedPreferences
import com.briteto.babylog.cloud.data.CloudIdentity
import kotlinx.serialization.json.JsonObject

internal class PreferencesSupplementRequestStore(
    context: Context,
    private val environment: String,
) : SupplementRequestStore {
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        "supplement_requests_${fingerprint(environment)}",
        Context.MODE_PRIVATE,
    )

    /**
     * require throws IllegalArgumentException when a scope from another environment reaches this
     * store.
     */
    private fun checkEnvironment(scope: SupplementScope) = require(scope.environment == environment)

    override fun read(scope: SupplementScope): JsonObject? = synchronized(preferences) {
        checkEnvironment(scope)
        preferences.getString(receiptKey(scope), null)?.let { validated(scope, it) }
    }

    override fun reminderIntent(scope: SupplementScope): SupplementReminderIntent? = synchronized(preferences) {
        checkEnvironment(scope)
        preferences.getString(receiptKey(scope), null)?.let { decodeReminder(scope, it) }
    }

    override fun readPending(scope: SupplementScope): SupplementPendingRequest? = synchronized(preferences) {
        checkEnvironment(scope)
        preferences.getString(receiptKey(scope), null)?.let { decodePending(scope, it) }
    }

    override fun clearIfMatching(scope: SupplementScope, expected: SupplementPendingRequest): Boolean = synchronized(preferences) {
        checkEnvironment(scope)
        // readPending takes the same monitor again; JVM monitors are reentrant, so this nested
        // lock does not block.
        if (readPending(scope) != expected) return@synchronized false
        // commit writes synchronously and returns false on failure; check turns that into an
        // exception carrying the given message.
        check(preferences.edit().remove(receiptKey(scope)).commit()) { "supplement_request_storage_failed" }
        true
    }

    override fun write(scope: SupplementScope, request: JsonObject) = synchronized(preferences) {
        checkEnvironment(scope)
        val encoded = request.toString()
        validated(scope, encoded)
        // preferences.all counts every entry in this file, so the cap is 1000 entries per
        // environment file; overwriting a key that is already present always passes.
        check(preferences.contains(receiptKey(scope)) || preferences.all.size < 1000)
        check(preferences.edit().putString(receiptKey(scope), encoded).commit()) { "supplement_request_storage_failed" }
    }

    override fun writeIfCurrent(scope: SupplementScope, request: JsonObject, isCurrent: () -> Boolean): Boolean = synchronized(preferences) {
        // Here the environment is checked only inside write, after isCurrent has already run.
        if (!isCurrent()) return@synchronized false
        write(scope, request)
        true
    }

    override fun writeWithReminderIfCurrent(
        scope: SupplementScope,
        request: JsonObject,
        reminder: SupplementReminderIntent,
        defaultAdjustment: Boolean,
        isCurrent: () -> Boolean,
    ): Boolean = synchronized(preferences) {
        checkEnvironment(scope)
        // The environment is checked before isCurrent, so a scope from another environment throws
        // even when the write would be skipped.
        if (!isCurrent()) return@synchronized false
        val encoded = envelope(request, reminder, defaultAdjustment)
        validated(scope, encoded)
        check(preferences.contains(receiptKey(scope)) || preferences.all.size < 1000)
        check(preferences.edit().putString(receiptKey(scope), encoded).commit()) { "supplement_request_storage_failed" }
        true
    }

    override fun clear(scope: SupplementScope) = synchronized(preferences) {
        checkEnvironment(scope)
        check(preferences.edit().remove(receiptKey(scope)).commit())
    }

    override fun clearAccount(environment: String, identity: CloudIdentity) = synchronized(preferences) {
        require(environment == this.environment)
        // All matching keys are removed through one editor and one commit, so the account's
        // entries are cleared in a single write.
        val editor = preferences.edit()
        val prefix = accountKey(environment, identity)
        preferences.all.keys.filter { it.startsWith(prefix) }.forEach(editor::remove)
        check(editor.commit())
    }
}
