/*
 * Manages one cloud sign-in session. Phone OTP, phone password, sign-up and a PKCE browser
 * redirect each start through beginLogin, send an auth request with the anon key, decode the token
 * reply and install it under the mutex-guarded fields. Each clear bumps a generation counter, so
 * logins, refreshes and protected calls carry a stamp and fail with SESSION_CHANGED once a
 * sign-out or newer login has happened. Credentials go through CredentialStore under
 * NonCancellable IO, and the outcome is published as AuthState on a StateFlow. restore is meant to
 * run first so stored credentials and any recovery record are loaded.
 */
package com.briteto.babylog.cloud.auth

import com.briteto.babylog.cloud.network.CloudConfig
import com.briteto.babylog.cloud.network.HttpCall
import com.briteto.babylog.cloud.network.HttpReply
import com.briteto.babylog.cloud.network.HttpTransport
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Constructor lambdas make policy and clock replaceable: cloudAllowed gates requests through
 * enabled(), accountDataAllowed is checked with the user id on each protected call, and nowSeconds
 * supplies epoch seconds for expiry and callback-age checks.
 */
internal class AuthRepository(
    private val config: CloudConfig,
    private val transport: HttpTransport,
    private val store: CredentialStore,
    private val cloudAllowed: () -> Boolean = { true },
    private val accountDataAllowed: (String) -> Boolean = { true },
    private val smsCooldown: SmsOtpCooldown = SmsOtpCooldown(),
    private val nowSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    // Held wherever session, generation, pendingApple, recovery, restored and the refresh-failure
    // fields are read or changed.
    private val lock = Mutex()
    // Serialises refresh-token exchanges so callers holding the same expiring token share one
    // exchange; lock is only taken inside it, never the reverse.
    private val refreshLock = Mutex()
    // Keeps the cooldown check, the send and the cooldown start for SMS requests from interleaving
    // between two callers.
    private val smsLock = Mutex()
    // Signed out at generation 0 until restore or a login publishes something else.
    private val mutableState = MutableStateFlow<AuthState>(AuthState.SignedOut(0L))
    val state: StateFlow<AuthState> = mutableState.asStateFlow()

    private var session: SessionCredentials? = null
    // Bumped by every clear, including the one at each login start, and by restore when nothing is
    // stored; a stamp taken earlier no longer matches after any of these.
    private var generation = 0L
    // The in-flight PKCE attempt; dropped by any clear and taken before the code exchange, so a
    // callback is spent at most once.
    private var pendingApple: AppleAttempt? = null
    // With refreshAttemptVersion, lets a refresher that waited behind a failed attempt rethrow
    // that failure instead of calling the server again in the same burst.
    private var lastRefreshFailure: AuthFailure? = null
    // Set once storage has been read, or by any clear, so restore loads only once and beginLogin
    // skips re-reading recovery.
    private var restored = false
    // Record of a session that expired rather than being logged out; carried in AuthState until
    // acknowledgeRecovery removes it.
    private var recovery: SessionRecovery? = null
    // Bumped by each install and each recorded refresh failure, so a waiting refresher can tell
    // whether another attempt finished meanwhile.
    private var refreshAttemptVersion = 0L

    // Does not consult cloudAllowed, so it can be true while calls still fail with DISABLED.
    val appleAvailable: Boolean
        get() = config.enabled && config.appleCallbackUri != null

    // Returns 0 both when no cooldown runs and when the number fails normalisation, since any
    // throw is swallowed.
    fun phoneOtpRemainingSeconds(value: String): Int =
        try { smsCooldown.remaining(phone(value)) } catch (_: Throwable) { 0 }

    // Adopts a stored session at the current generation without bumping it, then refreshes if it
    // expires within 30 seconds: expiresAt 1000 with now 975 gives 1000 <= 1005, so a refresh runs
    // and its errors propagate.
    suspend fun restore() {
        enabled()
        val credentials = lock.withLock {
            if (restored) return
            val stored = storage { store.read() }
            recovery = storage { store.readRecovery() }
            restored = true
            if (stored == null) {
                generation += 1
                mutableState.value = AuthState.SignedOut(generation, recovery)
                return@withLock null
            }
            storage { store.write(stored) }
            SessionCredentials(
                stored.userId,
                stored.accessToken,
                stored.refreshToken,
                stored.expiresAt,
                generation,
                stored.sessionId,
            ).also {
                session = it
                mutableState.value = AuthState.SignedIn(it.userId, generation, it.sessionId, recovery)
            }
        } ?: return
        // Runs after lock is released, because freshCredentials takes lock itself and Mutex is not
        // reentrant.
        if (credentials.expiresAt <= nowSeconds() + 30) freshCredentials(false)
    }

    // Requests a code for an existing account only, since create_user is false, and goes through
    // the per-number cooldown.
    suspend fun requestPhoneOtp(phone: String) {
        enabled()
        val normalized = phone(phone)
        sendPhoneSms(
            normalized,
            HttpCall(
                "POST",
                "",
                body = json {
                    put("phone", normalized)
                    put("create_user", false)
                    put("channel", "sms")
                },
            ),
        )
    }

    // Only a six-digit code is sent; anything else fails locally as INVALID_INPUT.
    suspend fun verifyPhoneOtp(phone: String, code: String) {
        enabled()
        val normalized = phone(phone)
        if (!code.matches(Regex("[0-9]{6}"))) throw AuthException(AuthFailure.INVALID_INPUT)
        login(HttpCall(
            "POST",
            "/auth/v1/verify",
            body = json {
                put("phone", normalized)
                put("token", code)
                put("type", "sms")
            },
        ))
    }

    // Sign-in only checks a length of 1 to 256 chars, while sign-up applies validPassword's class
    // rules.
    suspend fun signInWithPhonePassword(phone: String, password: String) {
        enabled()
        val normalized = phone(phone)
        if (password.isEmpty() || password.length > 256) throw AuthException(AuthFailure.INVALID_INPUT)
        login(HttpCall(
            "POST",
            "/auth/v1/token?grant_type=password",
            body = json {
                put("phone", normalized)
                put("password", password)
            },
        ))
    }

    // Creates the account and triggers the SMS under the same cooldown as requestPhoneOtp; no
    // session is installed here.
    suspend fun signUpWithPhone(phone: String, password: String) {
        enabled()
        val normalized = phone(phone)
        if (!validPassword(password)) throw AuthException(AuthFailure.INVALID_INPUT)
        sendPhoneSms(
            normalized,
            HttpCall(
                "POST",
                "/auth/v1/signup",
                body = json {
                    put("phone", normalized)
                    put("password", password)
                },
            ),
        )
    }

    // While a cooldown runs, refuses with RATE_LIMITED and the seconds left. Success starts a
    // 60-second cooldown; a 429 starts one of SmsOtpCooldown.retryAfter's length, or 60 when that
    // is null, and rethrows with that count.
    private suspend fun sendPhoneSms(normalized: String, call: HttpCall) {
        smsLock.withLock {
            smsCooldown.remaining(normalized).takeIf { it > 0 }?.let {
                throw AuthException(AuthFailure.RATE_LIMITED, it)
            }
            // Sending a code clears the current session, so stamps from any earlier sign-in stop
            // matching.
            val stamp = beginLogin()
            try {
                authRequest(call)
                smsCooldown.start(normalized, 60)
                // Checked after the cooldown starts, so the cooldown still applies when a
                // concurrent login makes this throw SESSION_CHANGED.
                assertGeneration(stamp)
            } catch (error: AuthException) {
                if (error.reason != AuthFailure.RATE_LIMITED) throw error
                val seconds = error.retryAfterSeconds ?: 60
                smsCooldown.start(normalized, seconds)
                throw AuthException(AuthFailure.RATE_LIMITED, seconds)
            }
        }
    }

    suspend fun freshCredentials(forceRefresh: Boolean = false): SessionCredentials =
        refreshCredentials(forceRefresh)

    // Returns current credentials, exchanging the refresh token when forced or within 30 seconds
    // of expiry. rejectedAccessToken lets a 401 retry return at once when the session already
    // holds a different token.
    private suspend fun refreshCredentials(
        forceRefresh: Boolean,
        rejectedAccessToken: String? = null,
    ): SessionCredentials {
        enabled()
        val (snapshot, observedAttempt) = lock.withLock {
            (session ?: throw AuthException(AuthFailure.SIGN_IN_REQUIRED)) to refreshAttemptVersion
        }
        if (
            rejectedAccessToken != null && rejectedAccessToken != snapshot.accessToken
        ) return snapshot
        // With expiresAt 2000 and now 1960, 2000 > 1990, so the snapshot returns without waiting
        // on refreshLock.
        if (!forceRefresh && snapshot.expiresAt > nowSeconds() + 30) return snapshot
        return refreshLock.withLock {
            // Another request may have completed the refresh while this one
            // waited. Covers both proactive freshness and reactive 401 races.
            val current = lock.withLock {
                // Throws SESSION_CHANGED if a sign-out or new login happened while waiting, so a
                // cleared session is never refreshed; on success session is non-null.
                assertLocked(snapshot.generation, snapshot.userId)
                session!!
            }
            if (current.accessToken != snapshot.accessToken) return current
            if (!forceRefresh && current.expiresAt > nowSeconds() + 30) return current
            // A transient reactive-refresh failure and its immediate protected
            // retry are one user operation. Do not allow that retry to hit the
            // same provider a second time in the burst that already failed.
            lock.withLock {
                if (refreshAttemptVersion != observedAttempt) {
                    lastRefreshFailure?.let { throw AuthException(it) }
                }
            }
            try {
                val reply = authRequest(
                    HttpCall(
                        "POST",
                        "/auth/v1/token?grant_type=refresh_token",
                        body = json { put("refresh_token", current.refreshToken) },
                    ),
                )
                // Keeps the session's generation and id, so the refreshed tokens continue the same
                // session instead of starting a new one.
                val replacement = decodeSession(
                    reply.body,
                    current.generation,
                    current.sessionId,
                )
                // A reply naming another user counts as malformed, which the catch below turns
                // into expiry.
                if (replacement.userId != current.userId) {
                    throw AuthException(AuthFailure.INVALID_RESPONSE)
                }
                // install throws SESSION_CHANGED if the generation moved during the request; the
                // catch then records nothing because the installed session no longer matches
                // current.
                install(replacement)
                replacement
            } catch (error: AuthException) {
                // A rejected refresh expires the exact snapshot.
                // A malformed token response is also server-authoritative, but
                // still clear only the snapshot that triggered it. Other auth
                // failures may be transient and deliberately retain a valid
                // local session.
                if (
                    error.reason == AuthFailure.REJECTED ||
                    error.reason == AuthFailure.INVALID_RESPONSE
                ) {
                    invalidate(current)
                    throw AuthException(AuthFailure.EXPIRED)
                }
                lock.withLock {
                    session?.let {
                        // Recorded only while the same token is installed, so a stale attempt's
                        // failure cannot block refreshes of newer credentials.
                        if (it.generation == current.generation && it.accessToken == current.accessToken) {
                            refreshAttemptVersion += 1
                            lastRefreshFailure = error.reason
                        }
                    }
                }
                throw error
            }
        }
    }

    // Sends call with the session's bearer token. Stamps default to the current SignedIn state,
    // and a session change during any await throws SESSION_CHANGED. A 401 forces one refresh and
    // one replay; a second 401 expires the refreshed session. Other statuses return unchecked.
    suspend fun protectedCall(
        call: HttpCall,
        expectedGeneration: Long? = null,
        expectedUserId: String? = null,
    ): HttpReply {
        val current = state.value as? AuthState.SignedIn
            ?: throw AuthException(AuthFailure.SIGN_IN_REQUIRED)
        val generation = expectedGeneration ?: current.generation
        val userId = expectedUserId ?: current.userId
        assertCurrent(generation, userId)
        // A refresh keeps the generation and user, so this check trips only if the session was
        // replaced.
        val credentials = freshCredentials(false)
        if (
            credentials.generation != generation || credentials.userId != userId
        ) {
            throw AuthException(AuthFailure.SESSION_CHANGED)
        }
        // The account-data policy is checked on every protected call.
        if (!accountDataAllowed(credentials.userId)) {
            throw AuthException(AuthFailure.DISABLED)
        }
        assertCurrent(credentials.generation, credentials.userId)
        val first = authorized(call, credentials)
        assertCurrent(credentials.generation, credentials.userId)
        if (first.status != 401) return first
        // The token was not near expiry. Force a refresh and replay exactly once.
        val refreshed = refreshCredentials(true, credentials.accessToken)
        assertCurrent(credentials.generation, credentials.userId)
        val retry = authorized(call, refreshed)
        assertCurrent(credentials.generation, credentials.userId)
        if (retry.status == 401) {
            invalidate(refreshed)
            throw AuthException(AuthFailure.EXPIRED)
        }
        return retry
    }

    // A signed-out session always fails, since a null session never matches userId.
    suspend fun assertCurrent(generation: Long, userId: String) {
        lock.withLock { assertLocked(generation, userId) }
    }

    /**
     * Checks the signed-in session against the server user endpoint. A 401,
     * 403 or 404 reply expires the local session.
     */
    suspend fun revalidateUser(expectedUserId: String? = null, expectedGeneration: Long? = null) {
        val signedIn = state.value as? AuthState.SignedIn
            ?: throw AuthException(AuthFailure.SIGN_IN_REQUIRED)
        if (
            (expectedUserId != null && signedIn.userId != expectedUserId) ||
            (expectedGeneration != null && signedIn.generation != expectedGeneration)
        ) throw AuthException(AuthFailure.SESSION_CHANGED)
        val reply = protectedCall(
            HttpCall("GET", "/auth/v1/user"),
            expectedGeneration = signedIn.generation,
            expectedUserId = signedIn.userId,
        )
        assertCurrent(signedIn.generation, signedIn.userId)
        when (reply.status) {
            401, 403, 404 -> {
                // Ownership is rechecked under lock before expiring, so a session replaced after
                // the reply is left alone; expiry keeps a recovery record.
                lock.withLock { assertLocked(signedIn.generation, signedIn.userId); expireLocked(session!!) }
                throw AuthException(AuthFailure.EXPIRED)
            }
            in 200..299 -> Unit
            else -> throw AuthException(AuthFailure.NETWORK)
        }
        val returnedUserId = runCatching {
            Json.parseToJsonElement(reply.body).jsonObject.getValue("").jsonPrimitive.content
        }.getOrNull()
        // A missing or unparsable id becomes null and fails like a different id.
        if (returnedUserId != signedIn.userId) {
            throw AuthException(AuthFailure.INVALID_RESPONSE)
        }
    }

    // Returns false unless the session belongs to userId at expectedGeneration. Local state is
    // cleared under lock first; the server logout after it is best effort.
    suspend fun logoutIfCurrent(userId: String, expectedGeneration: Long): Boolean {
        val credentials = lock.withLock {
            val current = session
            if (current?.userId != userId || generation != expectedGeneration) {
                return false
            }
            current.also { clearLocked() }
        }
        if (credentials != null && config.enabled) {
            try { authorized(HttpCall("POST", "/auth/v1/logout?scope=local"), credentials) }
            catch (error: CancellationException) { throw error }
            catch (_: Exception) { /* local sign-out is authoritative */ }
        }
        return true
    }

    // Clears even when already signed out, bumping the generation and wiping storage, unless
    // expectedGeneration is given and differs.
    suspend fun logout(expectedGeneration: Long? = null) {
        val credentials = lock.withLock {
            if (expectedGeneration != null && generation != expectedGeneration) return
            session.also { clearLocked() }
        }
        if (credentials != null && config.enabled) {
            try { authorized(HttpCall("POST", "/auth/v1/logout?scope=local"), credentials) }
            catch (error: CancellationException) { throw error }
            catch (_: Exception) { /* local sign-out is authoritative */ }
        }
    }

    // Clears the current session, makes a random verifier and state, and returns the authorize URL
    // with the verifier's challenge. The attempt is stored only if no other clear happened since
    // beginLogin.
    suspend fun beginAppleSignIn(): String {
        enabled()
        val callback = config.appleCallbackUri
            ?: throw AuthException(AuthFailure.APPLE_NOT_CONFIGURED)
        val stamp = beginLogin()
        val verifier = randomToken()
        val state = randomToken()
        // Unpadded base64url of the SHA-256 of the verifier's UTF-8 bytes; only this challenge
        // leaves the device before the exchange.
        val challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
            MessageDigest.getInstance("SHA-256")
                .digest(verifier.toByteArray(Charsets.UTF_8)),
        )
        lock.withLock {
            if (generation != stamp) throw AuthException(AuthFailure.SESSION_CHANGED)
            pendingApple = AppleAttempt(stamp, verifier, state, nowSeconds())
        }
        // The state travels inside redirect_to as auth_state and comes back on the callback query;
        // the whole redirect is encoded as one parameter value.
        return config.url("/auth/v1/authorize") +
            "?provider=apple&code_challenge_method=s256" +
            "&code_challenge=${encode(challenge)}" +
            "&redirect_to=${encode("$callback?auth_state=$state")}"
    }

    // Checks scheme, authority, path, no fragment, auth_state, attempt age and code before
    // spending the attempt. A check failure leaves the attempt pending; once all pass, it is
    // removed even if the exchange fails.
    suspend fun completeAppleSignIn(callbackUrl: String) {
        enabled()
        val attempt = lock.withLock {
            pendingApple ?: throw AuthException(AuthFailure.INVALID_CALLBACK)
        }
        val received = try { URI(callbackUrl) } catch (_: Exception) {
            throw AuthException(AuthFailure.INVALID_CALLBACK)
        }
        val expected = URI(config.appleCallbackUri
            ?: throw AuthException(AuthFailure.APPLE_NOT_CONFIGURED))
        if (
            received.scheme != expected.scheme ||
            received.rawAuthority != expected.rawAuthority ||
            received.path != expected.path ||
            received.fragment != null
        ) throw AuthException(AuthFailure.INVALID_CALLBACK)
        val params = parseQuery(received.rawQuery)
        if (params["auth_state"] != attempt.state) {
            throw AuthException(AuthFailure.INVALID_CALLBACK)
        }
        // The callback is a bearer capability. Reject stale, future, or
        // ambiguous callback contents before they can affect the attempt.
        val age = nowSeconds() - attempt.startedAt
        // An attempt started at 1000 is accepted through now 1300, and rejected at 1301 or when
        // the clock reads below 1000.
        if (age !in 0..300) throw AuthException(AuthFailure.INVALID_CALLBACK)
        val code = params["code"]?.takeIf {
            it.isNotBlank() && it.length <= 4096
        } ?: throw AuthException(AuthFailure.INVALID_CALLBACK)
        lock.withLock {
            // Identity comparison means a concurrent completion or a newer attempt wins; only one
            // caller takes a given attempt.
            if (pendingApple !== attempt || generation != attempt.generation) {
                throw AuthException(AuthFailure.SESSION_CHANGED)
            }
            // Make PKCE callbacks single use, including authorization-code
            // exchanges that fail at the provider.
            pendingApple = null
        }
        val reply = authRequest(
            HttpCall(
                "POST",
                "/auth/v1/token?grant_type=pkce",
                body = json {
                    put("auth_code", code)
                    put("code_verifier", attempt.verifier)
                },
            ),
        )
        // Installs under the attempt's generation, so a sign-out during the exchange makes install
        // throw SESSION_CHANGED.
        install(decodeSession(reply.body, attempt.generation))
    }

    // Clears recovery only if user, generation and recovery still match and the store confirms;
    // the && chain short-circuits, so the store is touched only after the in-memory checks pass.
    suspend fun acknowledgeRecovery(
        expectedUserId: String,
        expectedGeneration: Long,
        recovery: SessionRecovery,
    ): Boolean = lock.withLock {
        val current = session
        val acknowledged = generation == expectedGeneration &&
            current?.userId == expectedUserId &&
            this.recovery == recovery &&
            storage { store.acknowledgeRecovery(recovery) }
        if (acknowledged) {
            this.recovery = null
            mutableState.value = current?.let {
                AuthState.SignedIn(it.userId, generation, it.sessionId)
            } ?: AuthState.SignedOut(generation)
        }
        acknowledged
    }

    // Unlike logout, expiry keeps a recovery record, either the existing one or one built from the
    // expiring user and session id, and is flagged as not explicit.
    private suspend fun expireLocked(credentials: SessionCredentials) {
        clearLocked(recovery ?: SessionRecovery(credentials.userId, credentials.sessionId), false)
    }

    // Caller must hold lock. SignedOut is published before storage is touched, so observers see
    // the sign-out even if storage then fails.
    private suspend fun clearLocked(
        recoveryToKeep: SessionRecovery? = null,
        explicitLogout: Boolean = true,
    ) {
        generation += 1
        session = null
        pendingApple = null
        lastRefreshFailure = null
        // Stops a later restore from reloading credentials this clear removed.
        restored = true
        recovery = recoveryToKeep
        mutableState.value = AuthState.SignedOut(generation, recovery, explicitLogout)
        if (recoveryToKeep == null) {
            // storage() runs under NonCancellable, so the clear finishes even
            // if the caller is cancelled.
            storage { store.clear() }
        } else {
            // Storage failures must not leave expired credentials on disk.
            // Always attempt a full clear before propagating a failure.
            try {
                storage { store.expire(recoveryToKeep) }
            } catch (error: AuthException) {
                runCatching { storage { store.clear() } }
                throw error
            }
        }
    }

    // Takes lock, so callers must not already hold it.
    private suspend fun assertGeneration(expected: Long) = lock.withLock {
        if (generation != expected) throw AuthException(AuthFailure.SESSION_CHANGED)
    }

    // Caller must hold lock.
    private fun assertLocked(expectedGeneration: Long, userId: String) {
        if (generation != expectedGeneration || session?.userId != userId) {
            throw AuthException(AuthFailure.SESSION_CHANGED)
        }
    }

    // Sends only the apikey header, replacing the call's headers. 2xx returns the reply, 429
    // becomes RATE_LIMITED with a retry hint, other 4xx REJECTED, and the rest, including 3xx and
    // 5xx, NETWORK.
    private suspend fun authRequest(call: HttpCall): HttpReply {
        enabled()
        val reply = execute(
            HttpCall(call.method, call.path, mapOf("apikey" to config.anonKey), call.body),
        )
        when {
            reply.status in 200..299 -> return reply
            reply.status == 429 -> throw AuthException(
                AuthFailure.RATE_LIMITED,
                SmsOtpCooldown.retryAfter(reply),
            )
            reply.status in 400..499 -> throw AuthException(AuthFailure.REJECTED)
            else -> throw AuthException(AuthFailure.NETWORK)
        }
    }

    // Drops any caller apikey or Authorization header, matched case-insensitively, so only the
    // configured key and session token are sent; status is not inspected.
    private suspend fun authorized(
        call: HttpCall,
        credentials: SessionCredentials,
    ): HttpReply {
        val headers = call.headers
            .filterKeys { !it.equals("authorization", true) && !it.equals("apikey", true) } +
            mapOf(
                "apikey" to config.anonKey,
                "Authorization" to "Bearer ${credentials.accessToken}",
            )
        return execute(HttpCall(call.method, call.path, headers, call.body))
    }

    // Transport exceptions other than cancellation become NETWORK.
    private suspend fun execute(call: HttpCall): HttpReply {
        enabled()
        config.url(call.path) // result unused; only the checks inside url() matter here
        return try {
            transport.execute(call)
        } catch (error: CancellationException) {
            // Never convert lifecycle cancellation into a sticky user-facing
            // auth failure.
            throw error
        } catch (_: Exception) {
            throw AuthException(AuthFailure.NETWORK)
        }
    }

    // The stamp from beginLogin makes install reject a session decoded after a later clear.
    private suspend fun login(call: HttpCall) {
        val stamp = beginLogin()
        val reply = authRequest(call)
        install(decodeSession(reply.body, stamp))
    }

    // Reads the stored recovery first when restore has not run, so a login started before restore
    // keeps it on disk through store.expire instead of clearing.
    private suspend fun beginLogin(): Long = lock.withLock {
        if (!restored) recovery = storage { store.readRecovery() }
        // Keep any pending recovery record; the attempt starts a new generation.
        clearLocked(recoveryToKeep = recovery, explicitLogout = false)
        generation
    }

    // Storage is written before memory, so a storage failure leaves the old session in place.
    // Bumping the version and clearing the failure let waiting refreshers use the new tokens.
    private suspend fun install(credentials: SessionCredentials) = lock.withLock {
        if (credentials.generation != generation) {
            throw AuthException(AuthFailure.SESSION_CHANGED)
        }
        storage { store.write(credentials.stored()) }
        session = credentials
        refreshAttemptVersion += 1
        lastRefreshFailure = null
        mutableState.value = AuthState.SignedIn(
            credentials.userId,
            generation,
            credentials.sessionId,
            recovery,
        )
    }

    // Expires only if the same generation and access token are still installed; a refreshed or
    // replaced session is untouched.
    private suspend fun invalidate(credentials: SessionCredentials) = lock.withLock {
        val current = session
        if (
            current?.generation == credentials.generation &&
            current?.accessToken == credentials.accessToken
        ) expireLocked(credentials)
    }

    // Any parse error, missing field, blank value or missing expiry becomes INVALID_RESPONSE; a
    // null expires_in fails through the !! into the catch. Without expires_at, now 1000 plus
    // expires_in 3600 gives 4600. A new random session id is used unless one is passed.
    private fun decodeSession(
        body: String,
        generation: Long,
        sessionId: String = UUID.randomUUID().toString(),
    ): SessionCredentials = try {
        val root = Json.parseToJsonElement(body).jsonObject
        val user = root.getValue("user").jsonObject.getValue("").jsonPrimitive.content
        val access = root.getValue("access_token").jsonPrimitive.content
        val refresh = root.getValue("refresh_token").jsonPrimitive.content
        val expiresAt = root["expires_at"]?.jsonPrimitive?.longOrNull
            ?: (nowSeconds() + root.getValue("expires_in").jsonPrimitive.longOrNull!!)
        require(user.isNotBlank() && access.isNotBlank() && refresh.isNotBlank())
        SessionCredentials(user, access, refresh, expiresAt, generation, sessionId)
    } catch (_: Exception) {
        throw AuthException(AuthFailure.INVALID_RESPONSE)
    }.also {
        // Reject a session that is already expired by the local clock.
        if (it.expiresAt <= nowSeconds()) {
            // Thrown outside the try, so it surfaces as SESSION_TIME_INVALID; with now 5000,
            // expiresAt 5000 is already rejected.
            throw AuthException(AuthFailure.SESSION_TIME_INVALID)
        }
    }

    // Counts code points, so a surrogate pair counts once, allowing 8 to 256. At least two classes
    // are required: "abcdefgh" has one and fails, "abcdefg1" has two and passes.
    private fun validPassword(value: String): Boolean {
        val count = value.codePointCount(0, value.length)
        if (count < 8 || count >= 257) return false
        // Lowercase, uppercase, digit, and punctuation/symbol code points.
        val classes = listOf(
            value.any { it in 'a'..'z' },
            value.any { it in 'A'..'Z' },
            value.any { it in '0'..'9' },
            value.codePoints().anyMatch { Character.getType(it) in 20..30 },
        ).count { it }
        return classes >= 2
    }

    // Needs both the config flag and the runtime policy; checked at entry of most operations and
    // again in execute before each request.
    private fun enabled() {
        if (!config.enabled || !cloudAllowed()) throw AuthException(AuthFailure.DISABLED)
    }

    // Trims before matching; a non-matching result throws INVALID_INPUT before any request is
    // made.
    private fun phone(value: String): String {
        val normalized = value.trim().let {
            if (Regex("").matches(it)) "+86$it" else it
        }
        if (!Regex("").matches(normalized)) {
            throw AuthException(AuthFailure.INVALID_INPUT)
        }
        return normalized
    }

    // 32 random bytes encode to 43 unpadded base64url characters, used for both the verifier and
    // the state.
    private fun randomToken(): String =
        ByteArray(32).also(SecureRandom()::nextBytes).let {
            Base64.getUrlEncoder().withoutPadding().encodeToString(it)
        }

    // Form-encodes the value, so a space becomes '+'.
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    // Decodes each name and value, mapping decode errors to INVALID_CALLBACK and skipping empty
    // segments; a null query gives an empty map, which fails the auth_state check.
    private fun parseQuery(query: String?): Map<String, String> {
        val pairs = try {
            (query ?: "")
                .split(*charArrayOf())
                .filter(String::isNotEmpty)
                .map { pair ->
                    val fields = pair.split(*charArrayOf(), limit = 2)
                    URLDecoder.decode(fields[0], "UTF-8") to
                        URLDecoder.decode(fields.getOrElse(1) { "" }, "UTF-8")
                }
        } catch (_: Exception) {
            throw AuthException(AuthFailure.INVALID_CALLBACK)
        }
        // Duplicate parameters make the callback ambiguous. Fail before a
        // repeated `code` or `auth_state` can enter the provider-exchange path.
        if (pairs.map(Pair<String, String>::first).distinct().size != pairs.size) {
            throw AuthException(AuthFailure.INVALID_CALLBACK)
        }
        return pairs.toMap()
    }

    private fun json(build: JsonObjectBuilder.() -> Unit): String =
        buildJsonObject(build).toString()

    // The IO dispatcher plus NonCancellable lets a started write or clear finish even if the
    // caller is cancelled.
    private suspend fun <T> storage(operation: () -> T): T =
        withContext(NonCancellable + Dispatchers.IO) { storageAction(operation) }

    // Compared by identity in completeAppleSignIn to detect that the attempt was replaced or
    // consumed.
    private class AppleAttempt(
        val generation: Long,
        val verifier: String,
        val state: String,
        val startedAt: Long,
    )
}
