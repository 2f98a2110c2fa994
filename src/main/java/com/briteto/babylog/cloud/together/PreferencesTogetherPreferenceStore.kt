/*
 * Persists together-care preferences in a SharedPreferences file named from a fingerprint of one
 * environment, so each environment gets its own file and its own 1000-entry ceiling. Every method
 * except clearAll first rejects calls for a different environment. Each method then reads or
 * writes while holding a lock on the preferences object, so a capacity check and the commit after
 * it are not interleaved by other calls locking that object. Writes use commit, which blocks until
 * the disk write finishes, and a false result becomes an IllegalStateException rather than being
 * ignored.
 */
package com.briteto.babylog.cloud.together

import android.content.Context

internal class PreferencesTogetherPreferenceStore(
    context: Context,
    private val environment: String,
) : TogetherPreferenceStore {
    /**
     * applicationContext keeps the store from holding an Activity or other short-lived context for
     * as long as the store lives.
     */
    private val preferences =
        context.applicationContext.getSharedPreferences(
            "together_care_${fingerprint(environment)}",
            Context.MODE_PRIVATE,
        )

    private fun checkEnvironment(expected: String) {
        // Throws IllegalArgumentException when a caller passes an environment other than the one
        // this file was opened for, since those keys would otherwise land in the wrong file.
        require(expected == environment) {
            "together_environment_mismatch"
        }
    }

    override fun pairPreference(
        environment: String,
        userId: String,
        firstBabyId: String,
        secondBabyId: String,
    ): TogetherPairPreference =
        synchronized(preferences) {
            checkEnvironment(environment)
            TogetherPairPreference.fromWire(
                preferences.getString(
                    togetherPairPreferenceKey(
                        environment,
                        userId,
                        firstBabyId,
                        secondBabyId,
                    ),
                    null,
                ),
            )
        }

    override fun setPairPreference(
        environment: String,
        userId: String,
        firstBabyId: String,
        secondBabyId: String,
        value: TogetherPairPreference,
    ) = synchronized(preferences) {
        checkEnvironment(environment)
        val key =
            togetherPairPreferenceKey(
                environment,
                userId,
                firstBabyId,
                secondBabyId,
            )
        val editor = preferences.edit()
        if (value == TogetherPairPreference.UNDECIDED) {
            editor.remove(key)
        } else {
            // preferences.all.size counts every key in the file, pair choices and pointers alike;
            // updating a key that already exists passes even at 1000 entries.
            check(
                preferences.contains(key) ||
                    preferences.all.size < 1000,
            ) { "together_preference_capacity_exceeded" }
            editor.putString(key, value.wire)
        }
        // commit returns false when the write fails; check turns that into an
        // IllegalStateException so a caller does not go on as if the value were saved.
        check(editor.commit()) { "together_preference_storage_failed" }
    }

    override fun activePair(
        environment: String,
        userId: String,
    ): List<String>? =
        synchronized(preferences) {
            checkEnvironment(environment)
            parseStoredPointer(
                preferences.getString(
                    togetherPointerKey(environment, userId),
                    null,
                ),
            )
        }

    override fun setActivePair(
        environment: String,
        userId: String,
        orderedBabyIds: List<String>,
    ) = synchronized(preferences) {
        checkEnvironment(environment)
        val pair = validatedOrderedPair(orderedBabyIds)
        val key = togetherPointerKey(environment, userId)
        check(
            preferences.contains(key) ||
                preferences.all.size < 1000,
        ) { "together_preference_capacity_exceeded" }
        val editor = preferences.edit()
        // Saved as the validated ids joined by a comma, the same form the in-memory store keeps,
        // and committed synchronously.
        check(
            editor.putString(
                key,
                "${pair[0]},${pair[1]}",
            ).commit(),
        ) { "together_preference_storage_failed" }
    }

    override fun clearActivePair(
        environment: String,
        userId: String,
    ) = synchronized(preferences) {
        checkEnvironment(environment)
        check(
            preferences.edit()
                .remove(togetherPointerKey(environment, userId))
                .commit(),
        ) { "together_preference_storage_failed" }
    }

    override fun clearAccount(environment: String, userId: String) =
        synchronized(preferences) {
            checkEnvironment(environment)
            val prefix = accountPrefix(environment, userId)
            val editor = preferences.edit()
            // Every matching removal goes into one editor and one commit, so the account's entries
            // are written out together.
            preferences.all.keys
                .filter { it.startsWith(prefix) }
                .forEach(editor::remove)
            check(editor.commit()) { "together_preference_storage_failed" }
        }

    override fun clearAll() =
        synchronized(preferences) {
            // No environment check is made here, because clear empties only this store's own file,
            // which belongs to a single environment.
            check(preferences.edit().clear().commit()) {
                "together_preference_storage_failed"
            }
        }

    override fun toString(): String =
        "PreferencesTogetherPreferenceStore(contents=redacted)"
}
