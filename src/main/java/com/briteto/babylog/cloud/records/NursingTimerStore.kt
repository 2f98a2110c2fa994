/*
 * Persists one nursing timer per user and baby as JSON in a private SharedPreferences file named
 * from a SHA-256 hash of the environment. All instances for the same file share one lock from the
 * companion map. Keys are the hashed user and the hashed baby joined by a dot. A legacy key that
 * hashes "user|baby" is still read as a fallback and is removed on every save. The conditional
 * methods snapshot the affected keys, apply the change, then re-check a caller-supplied callback
 * and write the snapshot back if it now fails, so a stale caller leaves storage as it found it.
 */
package com.briteto.babylog.cloud.records

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class NursingTimerStore(context: Context, environment: String) : NursingTimerStorage {
    private val name = "cloud_nursing_" + hash(environment)
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    /**
     * The lock is keyed by file name, so separate store objects for the same environment serialize
     * against each other.
     */
    private val lock = locks.getOrPut(name) { Any() }
    private fun key(user: String, baby: String) = hash(user) + "." + hash(baby)
    private fun legacyKey(user: String, baby: String) = hash("$user|$baby")
    /**
     * Prefers the current key and falls back to the legacy key; a decode failure throws
     * IllegalStateException instead of returning null, so a corrupt entry is never treated as no
     * timer.
     */
    override fun load(userId: String, babyId: String): NursingTimerState? = synchronized(lock) {
        (prefs.getString(key(userId, babyId), null)
            ?: prefs.getString(legacyKey(userId, babyId), null))
            ?.let {
                try { NursingTimerState.decode(Json.parseToJsonElement(it).jsonObject) }
                catch (_: Exception) { throw IllegalStateException("亲喂计时暂时无法恢复，请保留本机数据") }
            }
    }
    /**
     * commit() writes synchronously and its result is checked, so a failed write throws rather
     * than being lost.
     */
    override fun save(userId: String, babyId: String, timer: NursingTimerState?) = synchronized(lock) {
        val ok = prefs.edit().apply {
            remove(legacyKey(userId, babyId))
            if (timer == null) remove(key(userId, babyId)) else putString(key(userId, babyId), timer.json().toString())
        }.commit()
        check(ok) { "亲喂计时未保存，请重试" }
    }
    override fun clearIfUnchanged(target: NursingTimerSaveTarget, isCurrent: () -> Boolean): Boolean =
        saveIfUnchanged(target, null, null, isCurrent)

    fun saveIfUnchanged(
        target: NursingTimerSaveTarget,
        timer: NursingTimerState?,
        sessionIsCurrent: (() -> Boolean)? = null,
        isCurrent: () -> Boolean
    ): Boolean = synchronized(lock) {
        // Acts as a compare-and-set: the write proceeds only if the stored timer equals the one
        // the caller expects, and load itself throws on undecodable data.
        if (load(target.scope.userId, target.scope.babyId) != target.timer) return false
        saveIfCurrent(target.scope, timer, sessionIsCurrent, isCurrent)
    }

    fun saveIfCurrent(
        scope: NursingTimerScope,
        timer: NursingTimerState?,
        sessionIsCurrent: (() -> Boolean)? = null,
        isCurrent: () -> Boolean
    ): Boolean = synchronized(lock) {
        // Both key forms are snapshotted because save touches both of them.
        val keys = setOf(key(scope.userId, scope.babyId), legacyKey(scope.userId, scope.babyId))
        // Without a session check, the same isCurrent callback is used before and after the
        // change.
        changeIfCurrent(keys, isCurrent, sessionIsCurrent ?: isCurrent) { save(scope.userId, scope.babyId, timer) }
    }

    fun clearBabyIfCurrent(userId: String, babyId: String, isCurrent: () -> Boolean): Boolean = synchronized(lock) {
        val keys = setOf(key(userId, babyId), legacyKey(userId, babyId))
        changeIfCurrent(keys, isCurrent, isCurrent) { save(userId, babyId, null) }
    }
    private fun accountKeys(userId: String, knownBabies: Collection<String>) =
        prefs.all.keys.filterTo(linkedSetOf()) { it.startsWith(hash(userId) + ".") } +
            knownBabies.map { legacyKey(userId, it) }
    fun hasAccountTimer(userId: String, knownBabies: Collection<String> = emptyList()): Boolean = synchronized(lock) {
        accountKeys(userId, knownBabies).any { prefs.contains(it) }
    }
    fun clearAccount(userId: String, knownBabies: Collection<String> = emptyList()) = synchronized(lock) {
        val ok = prefs.edit().apply { accountKeys(userId, knownBabies).forEach { remove(it) } }.commit()
        check(ok) { "亲喂计时未清除，请重试" }
    }
    fun clearAccountIfCurrent(userId: String, knownBabies: Collection<String> = emptyList(), isCurrent: () -> Boolean) = synchronized(lock) {
        changeIfCurrent(accountKeys(userId, knownBabies), isCurrent, isCurrent) { clearAccount(userId, knownBabies) }
    }
    fun clearIfCurrent(isCurrent: () -> Boolean) = synchronized(lock) {
        // Snapshots every key in the file so the full clear can be undone.
        changeIfCurrent(prefs.all.keys.toSet(), isCurrent, isCurrent) { clear() }
    }
    fun clear() = synchronized(lock) { check(prefs.edit().clear().commit()) { "亲喂计时未清除，请重试" } }

    // Snapshots the given keys, applies the change and rolls it back if the caller is no longer current.
    private fun changeIfCurrent(
        keys: Set<String>,
        isCurrent: () -> Boolean,
        afterChangeIsCurrent: () -> Boolean,
        change: () -> Unit
    ): Boolean {
        // Checked both before and after taking the snapshot, so a caller that goes stale meanwhile
        // makes no change.
        if (!isCurrent()) return false
        val before = keys.associateWith { prefs.getString(it, null) }
        if (!isCurrent()) return false
        return try {
            change()
            // A caller that went stale during the change gets the snapshot written back and false;
            // an exception also triggers the rollback and is rethrown.
            afterChangeIsCurrent() || run {
                restore(before)
                false
            }
        } catch (exception: Exception) {
            restore(before)
            throw exception
        }
    }

    /**
     * A null snapshot value means the key was absent, so it is removed rather than written.
     */
    private fun restore(previous: Map<String, String?>) {
        val restored = prefs.edit().apply {
            previous.forEach { (key, value) ->
                if (value == null) remove(key) else putString(key, value)
            }
        }.commit()
        check(restored) { "亲喂计时暂时无法恢复，请保留本机数据" }
    }
    companion object {
        /**
         * One lock object per file name, kept for the life of the process.
         */
        private val locks = ConcurrentHashMap<String, Any>()
        private fun hash(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
