package com.briteto.babylog.cloud.auth

import com.briteto.babylog.BabyLogApplication
import com.briteto.babylog.privacy.PrivacyScope
import com.briteto.babylog.stubs.keystore.AndroidKeyStoreStandIn
import java.io.File
import java.security.KeyStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EncryptedCredentialStoreTest {
    private val app = RuntimeEnvironment.getApplication() as BabyLogApplication

    // The app's environment id comes out blank, which android() refuses; these start behind it.
    private val environment = "0123456789abcdef01234567"
    private val file get() = File(app.noBackupFilesDir, "cloud-session-$environment.enc")
    private val alias = "babylog.cloud.session.$environment"

    @After
    fun clearSetting() {
        System.clearProperty("babylog.cloud.url")
        System.clearProperty("babylog.cloud.key")
    }

    private fun keyStored() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias(alias)

    @Test
    fun credentialsRoundTripThroughTheEncryptedFile() {
        AndroidKeyStoreStandIn.install()
        val stored = StoredCredentials("user-1", "access-token-1", "refresh-token-1", 1_900_000_000L)
        EncryptedCredentialStore.android(app, environment).write(stored)
        assertFalse(String(file.readBytes(), Charsets.ISO_8859_1).contains("access-token-1"))
        // A new store, as after a restart, reads the same credentials back.
        val store = EncryptedCredentialStore.android(app, environment)
        val read = store.read()!!
        assertEquals(
            listOf(stored.userId, stored.accessToken, stored.refreshToken, stored.expiresAt, stored.sessionId),
            listOf(read.userId, read.accessToken, read.refreshToken, read.expiresAt, read.sessionId),
        )
        // An expired session leaves only its recovery marker, until that is acknowledged.
        val recovery = SessionRecovery(stored.userId, stored.sessionId)
        store.expire(recovery)
        assertNull(store.read())
        assertEquals(recovery, store.readRecovery())
        assertTrue(store.acknowledgeRecovery(recovery))
        assertFalse(file.exists())

        // A file that fails authentication reads as signed out, and the file and its key are wiped.
        store.write(stored)
        val bytes = file.readBytes().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        file.writeBytes(bytes)
        assertNull(store.read())
        assertFalse(file.exists())
        assertFalse(keyStored())
    }

    @Test
    fun appStartsWhenItsStoreRefusesTheEnvironmentAndAuthReportsStorage() = runBlocking {
        System.setProperty("babylog.cloud.url", "http://localhost:1")
        System.setProperty("babylog.cloud.key", "local-anon-key")
        fun failure(block: suspend () -> Unit) = runCatching { runBlocking { block() } }.exceptionOrNull()
        assertTrue(failure { EncryptedCredentialStore.android(app, app.cloudConfig.environmentId) } is IllegalArgumentException)
        // Without cloud consent auth stays off; with it, restoring meets the refused store.
        assertEquals(AuthFailure.DISABLED, (failure { app.auth.restore() } as AuthException).reason)
        app.privacyConsent.accept(PrivacyScope.CLOUD_SYNC, guardianConfirmed = true)
        assertEquals(AuthFailure.STORAGE, (failure { app.auth.restore() } as AuthException).reason)
    }
}
