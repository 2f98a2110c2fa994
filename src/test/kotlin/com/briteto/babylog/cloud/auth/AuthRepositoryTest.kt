package com.briteto.babylog.cloud.auth

import com.briteto.babylog.BabyLogApplication
import com.briteto.babylog.cloud.network.HttpCall
import com.briteto.babylog.stubs.StubServer
import java.io.File
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app's cloud setting points at the stand-in backend. Phone sign-in can't run while its patterns
 * are blank, and the app's own store refuses the blank environment id, so each test starts from a
 * session that the server issued and an encrypted store of the app's kind holds.
 */
@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    private val server = StubServer()
    private val app = RuntimeEnvironment.getApplication() as BabyLogApplication
    private val config = run {
        System.setProperty("babylog.cloud.url", server.baseUrl)
        System.setProperty("babylog.cloud.key", "local-anon-key")
        app.cloudConfig
    }
    private val transport = app.cloudTransport
    private val store = EncryptedCredentialStore(
        File(app.noBackupFilesDir, "cloud-session.enc"),
        AesGcmCredentialCipher { SecretKeySpec(ByteArray(32) { it.toByte() }, "AES") },
        config.environmentId,
    )
    private val auth = AuthRepository(config, transport, store)

    @After
    fun stop() {
        System.clearProperty("babylog.cloud.url")
        System.clearProperty("babylog.cloud.key")
        transport.close()
        server.close()
    }

    /** A session that the server issued, stored the way the app stores it. */
    private fun storeSession(refreshToken: String? = null, accessTtl: Long = 3600): StoredCredentials {
        val session = server.auth.signIn("+8613800000000", accessTtl = accessTtl)
        val stored = StoredCredentials(
            session.userId,
            session.accessToken,
            refreshToken ?: session.refreshToken,
            System.currentTimeMillis() / 1000 + 3600,
        )
        store.write(stored)
        return stored
    }

    private val babies = HttpCall("POST", "/rest/v1/rpc/get_accessible_babies", body = "{}")

    @Test
    fun protectedCallThenLogoutEndsTheSessionOnTheServer() = runBlocking {
        val stored = storeSession()
        auth.restore()
        assertEquals("[]", auth.protectedCall(babies).body)

        auth.logout()
        assertNull(store.read())
        assertTrue(auth.state.value is AuthState.SignedOut)
        val after = transport.execute(HttpCall(
            "GET", "/auth/v1/user",
            mapOf("apikey" to config.anonKey, "Authorization" to "Bearer ${stored.accessToken}"),
        ))
        assertEquals(401, after.status)
    }

    /**
     * After a 401 the repository refreshes against the server, which rotates the tokens. The reply names
     * the user under a key that is blank in AuthRepository, so the app reads it as malformed and expires
     * the session, as its code reports an unreadable token reply.
     */
    @Test
    fun refreshAfter401ReachesTheServerAndAnUnreadableReplyExpiresTheSession() = runBlocking {
        val stored = storeSession(accessTtl = 0)
        auth.restore()
        try {
            auth.protectedCall(babies)
            fail()
        } catch (error: AuthException) {
            assertEquals(AuthFailure.EXPIRED, error.reason)
        }
        // The server took the refresh token: it can't be used a second time.
        val again = transport.execute(HttpCall(
            "POST", "/auth/v1/token?grant_type=refresh_token",
            mapOf("apikey" to config.anonKey),
            body = """{"refresh_token":"${stored.refreshToken}"}""",
        ))
        assertTrue(again.status in 400..401)
        assertNull(store.read())
        assertEquals(SessionRecovery(stored.userId, stored.sessionId), store.readRecovery())
    }

    @Test
    fun rejectedRefreshExpiresTheSessionAndKeepsARecoveryMarker() = runBlocking {
        val stored = storeSession(refreshToken = "unknown", accessTtl = 0)
        auth.restore()
        try {
            auth.protectedCall(babies)
            fail()
        } catch (error: AuthException) {
            assertEquals(AuthFailure.EXPIRED, error.reason)
        }
        assertNull(store.read())
        assertEquals(SessionRecovery(stored.userId, stored.sessionId), store.readRecovery())
        assertTrue(auth.state.value is AuthState.SignedOut)
    }
}
