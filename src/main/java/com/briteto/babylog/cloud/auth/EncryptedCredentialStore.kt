/*
 * Keeps one environment's session credentials and any pending recovery marker together in a single
 * encrypted JSON envelope file. Each public method is synchronized, and the methods that change
 * state first read the whole envelope, replace one part, and write it back. Writes go to a synced
 * temporary file, which is then atomically moved over the target. Any failure while reading clears
 * the store and yields an empty envelope. The android factory supplies a per-environment Keystore
 * key and a callback that deletes that key during clear.
 */
package com.briteto.babylog.cloud.auth

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyStore
import java.util.UUID
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

internal class EncryptedCredentialStore(
    private val file: File,
    private val cipher: CredentialCipher,
    environmentId: String,
    private val forgetKey: (() -> Unit)? = null,
) : CredentialStore {
    /**
     * Passed as associated data to every encrypt and decrypt call, so a read must use the same
     * environment id that the write did.
     */
    private val aad = "babylog-session-v1:$environmentId".encodeToByteArray()

    companion object {
        fun android(context: Context, environmentId: String): EncryptedCredentialStore {
            // The id must be exactly 24 lowercase hex characters, for example
            // "0123456789abcdef01234567". It is also embedded in the key alias and the file name.
            require(environmentId.matches(Regex("[a-f0-9]{24}")))
            val alias = "babylog.cloud.session.$environmentId"
            // Returns the key already stored under the alias, or generates one and stores it the
            // first time.
            val loadKey = {
                val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                (store.getKey(alias, null) as? SecretKey) ?: run {
                    val generator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES,
                        "AndroidKeyStore",
                    )
                    // Sets up a 256-bit AES key for GCM with no padding. Because randomized
                    // encryption is required, the Keystore rejects an IV supplied by the caller
                    // when encrypting.
                    generator.init(
                        KeyGenParameterSpec.Builder(
                            alias,
                            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                        )
                            .setKeySize(256)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setRandomizedEncryptionRequired(true)
                            .build(),
                    )
                    generator.generateKey()
                }
            }
            // Deleting the key entry leaves any existing file undecryptable with this alias, which
            // is why clear treats a deleted key as enough even if the file remains.
            val forget = {
                KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(alias)
                Unit
            }
            // The file lives in noBackupFilesDir, which Android's automatic backup excludes.
            return EncryptedCredentialStore(
                File(context.noBackupFilesDir, "cloud-session-$environmentId.enc"),
                AesGcmCredentialCipher(loadKey),
                environmentId,
                forget,
            )
        }
    }

    @Synchronized override fun read(): StoredCredentials? = readEnvelope().credentials

    @Synchronized
    override fun readRecovery(): SessionRecovery? = readEnvelope().recovery

    /**
     * Replaces the credentials and keeps any recovery marker that is already stored.
     */
    @Synchronized override fun write(credentials: StoredCredentials) = writeEnvelope(Envelope(credentials, readEnvelope().recovery))

    /**
     * Drops the credentials. A stored marker wins over the argument: if marker A is stored,
     * expire(B) keeps A.
     */
    @Synchronized
    override fun expire(recovery: SessionRecovery) = writeEnvelope(
        Envelope(credentials = null, recovery = readEnvelope().recovery ?: recovery),
    )

    /**
     * Returns false unless the argument equals the stored marker, comparing both ids. When it
     * matches, the marker is removed, and if no credentials remain the whole store is cleared.
     */
    @Synchronized
    override fun acknowledgeRecovery(recovery: SessionRecovery): Boolean {
        val current = readEnvelope()
        if (current.recovery != recovery) return false
        if (current.credentials == null) clear() else writeEnvelope(Envelope(current.credentials))
        return true
    }

    private fun readEnvelope(): Envelope {
        if (!file.exists()) return Envelope()
        return try {
            // Files over 64 KiB throw here and fall into the catch, which clears the store.
            require(file.length() <= 64 * 1024)
            val plain = cipher.decrypt(file.readBytes(), aad)
            try {
                val root = Json.parseToJsonElement(plain.decodeToString()).jsonObject
                // A recovery object missing either key makes getValue throw, which also clears the
                // store.
                val recovery = root["recovery"]?.jsonObject?.let {
                    SessionRecovery(
                        it.getValue("user_id").jsonPrimitive.content,
                        it.getValue("session_id").jsonPrimitive.content,
                    ).also {
                        require(it.userId.isNotBlank())
                        requireSessionId(it.sessionId)
                    }
                }
                // The presence of access_token alone decides whether credentials exist. If
                // session_id is absent, each read invents a new random id until the envelope is
                // written back.
                val credentials = if (root.containsKey("access_token")) {
                    StoredCredentials(
                        root.getValue("user_id").jsonPrimitive.content,
                        root.getValue("access_token").jsonPrimitive.content,
                        root.getValue("refresh_token").jsonPrimitive.content,
                        root.getValue("expires_at").jsonPrimitive.long,
                        root["session_id"]?.jsonPrimitive?.contentOrNull ?: UUID.randomUUID().toString(),
                    ).also {
                        require(it.userId.isNotBlank() && it.accessToken.isNotBlank() && it.refreshToken.isNotBlank())
                        requireSessionId(it.sessionId)
                    }
                } else {
                    // Without credentials, the only valid shape is exactly {"recovery": {...}}.
                    // Both {} and {"user_id": "u"} fail and clear the store.
                    require(root.keys == setOf("recovery") && recovery != null)
                    null
                }
                Envelope(credentials, recovery)
            } finally {
                // The decrypted bytes are zeroed whether parsing succeeds or throws.
                plain.fill(0)
            }
        } catch (_: Exception) {
            // Covers decryption, parse and validation failures alike; clear may itself throw out
            // of here.
            clear()
            Envelope()
        }
    }

    private fun requireSessionId(value: String) {
        // Only the canonical lowercase form passes. "1-1-1-1-1" parses but prints zero-padded, and
        // uppercase input prints lowercase, so both fail.
        require(java.util.UUID.fromString(value).toString() == value)
    }

    private fun writeEnvelope(envelope: Envelope) {
        val json = buildJsonObject {
            envelope.credentials?.let { credentials ->
                put("user_id", credentials.userId)
                put("access_token", credentials.accessToken)
                put("refresh_token", credentials.refreshToken)
                put("expires_at", credentials.expiresAt)
                put("session_id", credentials.sessionId)
            }
            envelope.recovery?.let { recovery ->
                put("recovery", buildJsonObject {
                    put("user_id", recovery.userId)
                    put("session_id", recovery.sessionId)
                })
            }
        }
        val plain = json.toString().encodeToByteArray()
        // The plaintext is wiped even when encryption throws.
        val encrypted = try {
            cipher.encrypt(plain, aad)
        } finally {
            plain.fill(0)
        }
        file.parentFile!!.let { check(it.exists() || it.mkdirs()) }
        // The temporary file is created in the same directory so ATOMIC_MOVE stays on one
        // filesystem.
        val temporary = File.createTempFile("session-", ".tmp", file.parentFile)
        try {
            temporary.outputStream().use { output ->
                output.write(encrypted)
                // Syncs to disk before the move, so the replaced file never points at unflushed
                // data.
                output.fd.sync()
            }
            Files.move(
                temporary.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            // After a successful move this is a no-op; after a failure it removes the leftover.
            temporary.delete()
        }
    }

    @Synchronized
    override fun clear() {
        // Key-deletion errors are swallowed. Without a callback, the key counts as not erased.
        val keyErased = forgetKey?.let { runCatching { it() }.isSuccess } ?: false
        // Throws only when the file survives and the key was not erased.
        if (file.exists() && !file.delete() && !keyErased) error("credential_clear_failed")
    }

    private class Envelope(
        val credentials: StoredCredentials? = null,
        val recovery: SessionRecovery? = null,
    )
}
