/*
 * Calls withdrawSignedOutCloudConsent with an AuthRepository and a cache that only records cleared
 * environments, first with an expected generation that does not match and then with the default.
 * The failed call must throw AuthException with SESSION_CHANGED and leave both the cache and cloud
 * consent as they were. The second must clear this environment, end signed out with explicitLogout
 * set, and drop cloud consent.
 */
package com.briteto.babylog.privacy

import com.briteto.babylog.BabyLogApplication
import com.briteto.babylog.cloud.auth.AuthException
import com.briteto.babylog.cloud.auth.AuthFailure
import com.briteto.babylog.cloud.auth.AuthRepository
import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.auth.EncryptedCredentialStore
import com.briteto.babylog.cloud.data.CloudCache
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.offline.CloudIsolationEntity
import com.briteto.babylog.cloud.offline.OfflineScope
import com.briteto.babylog.stubs.keystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SignedOutCloudWithdrawalTest {
    private val app = RuntimeEnvironment.getApplication() as BabyLogApplication

    // The app's environment id comes out blank, which its credential store refuses; this starts behind it.
    private val environment = "0123456789abcdef01234567"

    /** Records which environments were cleared; nothing else of the cache is reached. */
    private class ClearedCache : CloudCache {
        /**
         * Environments in the order clearEnvironment added them.
         */
        val cleared = mutableListOf<String>()
        override suspend fun clearEnvironment(environment: String, isCurrent: () -> Boolean) {
            // Only recorded when the caller still reports itself current.
            if (isCurrent()) cleared += environment
        }
        /**
         * Every other member throws through error, so any call to it fails the test.
         */
        override suspend fun replace(userId: String, babyId: String, events: List<CloudEvent>) = error("unused")
        override suspend fun isolateScope(scope: OfflineScope, reason: String, rejectedOperationId: String?) = error("unused")
        override suspend fun isolateAccount(environment: String, user: String) = error("unused")
        override suspend fun isolations(environment: String, user: String): List<CloudIsolationEntity> = error("unused")
        override suspend fun releaseIsolation(scope: OfflineScope) = error("unused")
        override suspend fun bindSession(environment: String, user: String, sessionId: String, isCurrent: () -> Boolean) = error("unused")
        override suspend fun <T> guarded(environment: String, user: String, sessionId: String, isCurrent: () -> Boolean, action: suspend () -> T): T = error("unused")
        override suspend fun clear() = error("unused")
    }

    @Test
    fun withdrawingWhileSignedOutClearsTheCacheLogsOutAndDropsCloudConsent() = runBlocking {
        // Installed before the credential store is built on the next line.
        AndroidKeyStoreStandIn.install()
        // The store is built for the same environment id that is passed to the withdrawal and
        // expected among the cleared ones.
        val auth = AuthRepository(app.cloudConfig, app.cloudTransport, EncryptedCredentialStore.android(app, environment))
        val cache = ClearedCache()
        app.privacyConsent.accept(PrivacyScope.CLOUD_SYNC, guardianConfirmed = true)
        // A session other than the one the caller saw is refused before anything changes.
        val stale = runCatching {
            // Generation 7 is not the repository's current one; if no exception were thrown, the
            // cast of null would itself fail.
            withdrawSignedOutCloudConsent(auth, cache, environment, app.privacyConsent, expectedGeneration = 7)
        }.exceptionOrNull() as AuthException
        assertEquals(AuthFailure.SESSION_CHANGED, stale.reason)
        assertTrue(cache.cleared.isEmpty() && app.privacyConsent.snapshot().cloudAccepted)

        // Without an expected generation the withdrawal goes ahead.
        withdrawSignedOutCloudConsent(auth, cache, environment, app.privacyConsent)
        assertEquals(listOf(environment), cache.cleared)
        // The cast throws unless the state is SignedOut.
        assertTrue((auth.state.value as AuthState.SignedOut).explicitLogout)
        assertFalse(app.privacyConsent.snapshot().cloudAccepted)
    }
}
