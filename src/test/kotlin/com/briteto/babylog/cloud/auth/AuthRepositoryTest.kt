package com.briteto.babylog.cloud.auth

import com.briteto.babylog.cloud.network.CloudConfig
import com.briteto.babylog.cloud.network.HttpCall
import com.briteto.babylog.cloud.network.KtorHttpTransport
import com.briteto.babylog.stubs.StubServer
import java.io.File
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Phone sign-in can't run while its patterns are blank, so each test starts from a session that the
 * server issued and the app's encrypted store holds.
 */
@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    private val server = StubServer()
    private val config = CloudConfig.localDebug(server.baseUrl, "local-anon-key", debugBuild = true)
    private val transport = KtorHttpTransport(config)
    private val store = EncryptedCredentialStore(
        File(RuntimeEnvironment.getApplication().noBackupFilesDir, "cloud-session.enc"),
        AesGcmCredentialCipher { SecretKeySpec(ByteArray(32) { it.toByte() }, "AES") },
        config.environmentId,
    )
    private val auth = AuthRepository(config, transport, store)

    @After
    fun stop() {
        transport.close()
        server.close()
    }

    /** A session whose access token the server no longer takes, though the app still thinks it fresh. */
    private fun storeSession(refreshToken: String? = null): StoredCredentials {
        val session = server.auth.signIn("+8613800000000", accessTtl = 0)
        val stored = StoredCredentials(
            session.userId,
            session.accessToken,
            refreshToken ?: session.refreshToken,
            System.currentTimeMillis() / 1000 + 3600,
        )
        store.write(stored)
        return stored
    }

    @Test
    fun protectedCallRefreshesAfter401AndLogoutEndsTheSession() = runBlocking {
        val stored = storeSession()
        auth.restore()
        // The first reply is 401; the repository refreshes, replays, and checks the user it gets back.
        auth.revalidateUser(stored.userId)
        val refreshed = store.read()!!
        assertNotEquals(stored.accessToken, refreshed.accessToken)
        assertEquals(stored.sessionId, refreshed.sessionId)
        assertTrue(auth.state.value is AuthState.SignedIn)

        auth.logout()
        assertNull(store.read())
        val after = transport.execute(HttpCall(
            "GET", "/auth/v1/user",
            mapOf("apikey" to config.anonKey, "Authorization" to "Bearer ${refreshed.accessToken}"),
        ))
        assertEquals(401, after.status)
    }

    @Test
    fun rejectedRefreshExpiresTheSessionAndKeepsARecoveryMarker() = runBlocking {
        val stored = storeSession(refreshToken = "unknown")
        auth.restore()
        try {
            auth.protectedCall(HttpCall("POST", "/rest/v1/rpc/get_accessible_babies", body = "{}"))
            fail()
        } catch (error: AuthException) {
            assertEquals(AuthFailure.EXPIRED, error.reason)
        }
        assertNull(store.read())
        assertEquals(SessionRecovery(stored.userId, stored.sessionId), store.readRecovery())
        assertTrue(auth.state.value is AuthState.SignedOut)
    }
}
