/*
 * Persists consent as a flat JSON object of string values in an atomic file under the no-backup
 * directory. Each scope key stores the notice version that was accepted. A scope counts as
 * accepted only while that value equals this store's noticeVersion, so changing the version makes
 * earlier acceptances read as absent. A cloud account binding stores a SHA-256 hex of version and
 * user id, and it needs current cloud consent. Every public method is synchronized and reads or
 * rewrites the whole file, and each committed write bumps the revision that changes exposes.
 */
package com.briteto.babylog.privacy

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class PrivacyConsentStore(
    context: Context,
    private val noticeVersion: String = NOTICE_VERSION,
) {
    private val file = AtomicFile(File(context.noBackupFilesDir, "privacy-consent.json"))
    /**
     * The counter's value carries no meaning beyond changing after each committed write.
     */
    private val revision = MutableStateFlow(0L)
    val changes: StateFlow<Long> = revision

    @Synchronized
    fun snapshot(): PrivacyConsentSnapshot {
        val values = read()
        return PrivacyConsentSnapshot(
            localAccepted = values[PrivacyScope.LOCAL_RECORDS.name] == noticeVersion,
            cloudAccepted = values[PrivacyScope.CLOUD_SYNC.name] == noticeVersion,
        )
    }

    @Synchronized
    fun accept(scope: PrivacyScope, guardianConfirmed: Boolean) {
        // Throws IllegalArgumentException before any file access when confirmation is false.
        require(guardianConfirmed) { "guardian_confirmation_required" }
        write(read() + (scope.name to noticeVersion))
    }

    @Synchronized
    fun cloudAccountAccepted(userId: String): Boolean {
        // A binding made under an older notice version hashes differently, so it fails here even
        // for the same user id.
        return snapshot().cloudAccepted && read()[CLOUD_ACCOUNT_KEY] == accountKey(userId)
    }

    @Synchronized
    fun bindCloudAccount(userId: String) {
        // Throws IllegalStateException when cloud consent is missing or was given for another
        // notice version.
        check(snapshot().cloudAccepted) { "cloud_consent_required" }
        write(read() + (CLOUD_ACCOUNT_KEY to accountKey(userId)))
    }

    @Synchronized
    fun withdraw(scope: PrivacyScope) {
        val next = read() - scope.name
        // Dropping the binding with cloud sync means a later re-acceptance also needs a fresh
        // bindCloudAccount call.
        write(if (scope == PrivacyScope.CLOUD_SYNC) next - CLOUD_ACCOUNT_KEY else next)
    }

    private fun accountKey(userId: String): String {
        require(userId.isNotBlank())
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest("$noticeVersion|$userId".toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving a 64-character key.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    // Any missing, oversized or malformed file reads as no consent at all.
    private fun read(): Map<String, String> = runCatching {
        file.openRead().use { input ->
            val buffer = ByteArray(MAX_CONSENT_JSON_BYTES + 1)
            var length = 0
            while (length < buffer.size) {
                val read = input.read(buffer, length, buffer.size - length)
                if (read < 0) break
                length += read
            }
            // For example, a 5000-byte file fills all 4097 bytes, this check throws, and
            // runCatching turns the result into an empty map.
            require(length <= MAX_CONSENT_JSON_BYTES)
            // Unknown keys are ignored; a known key holding an array or object makes jsonPrimitive
            // throw, which empties the whole result.
            Json.parseToJsonElement(String(buffer, 0, length, Charsets.UTF_8)).jsonObject.let { root ->
                (PrivacyScope.entries.map { it.name } + CLOUD_ACCOUNT_KEY).mapNotNull { key ->
                    root[key]?.jsonPrimitive?.content?.let { key to it }
                }.toMap()
            }
        }
    }.getOrDefault(emptyMap())

    private fun write(values: Map<String, String>) {
        // If mkdirs fails, check throws before any output stream is opened.
        file.baseFile.parentFile!!.also { if (!it.exists()) check(it.mkdirs()) }
        val output = file.startWrite()
        try {
            output.write(
                buildJsonObject {
                    values.forEach { (key, value) -> put(key, value) }
                }.toString().toByteArray(Charsets.UTF_8),
            )
            file.finishWrite(output)
            // The revision advances only after the commit succeeds.
            revision.value += 1
        } catch (error: Exception) {
            // Discards the partial output so the previously committed file stays readable, then
            // rethrows to the caller.
            file.failWrite(output)
            throw error
        }
    }

    companion object {
        private const val CLOUD_ACCOUNT_KEY = "cloud_account"
        private const val MAX_CONSENT_JSON_BYTES = 4096
        const val PRODUCTION_NOTICE_VERSION = "android-cn-2026-10-28.1"
        /**
         * Default for the constructor's noticeVersion; a store built with another version reads
         * acceptances stored under this one as absent.
         */
        val NOTICE_VERSION: String = PRODUCTION_NOTICE_VERSION
        const val INTERNAL_NOTICE_VERSION = "android-internal-2026-10-15.1"
    }
}
