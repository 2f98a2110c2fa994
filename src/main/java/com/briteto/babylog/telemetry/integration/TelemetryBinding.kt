/*
 * Links sign-in state and privacy consent to the telemetry runtime. start restores auth,
 * initializes the runtime, marks the binding ready, then calls reconcile on every auth, privacy or
 * consent change. reconcile turns those inputs into a BindingDecision and pushes it to the
 * runtime. It bumps the context revision when the decision changes, emits app-opened and pending
 * login events, and starts or cancels startup and home diagnostic spans. Lifecycle callbacks
 * update the flags reconcile reads. The upload transport rechecks the same decision before and
 * after each step of an upload.
 */
package com.briteto.babylog.telemetry.integration

import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.telemetry.TelemetryBatch
import com.briteto.babylog.telemetry.TelemetrySession
import kotlinx.serialization.json.Json
import android.os.SystemClock
import com.briteto.babylog.cloud.auth.AuthException
import com.briteto.babylog.cloud.auth.AuthFailure
import com.briteto.babylog.cloud.auth.AuthRepository
import com.briteto.babylog.cloud.network.HttpCall
import com.briteto.babylog.cloud.network.HttpTransport
import com.briteto.babylog.privacy.PrivacyConsentStore
import com.briteto.babylog.telemetry.DiagnosticOperation
import com.briteto.babylog.telemetry.DiagnosticResult
import com.briteto.babylog.telemetry.DiagnosticSpan
import com.briteto.babylog.telemetry.TelemetryEvent
import com.briteto.babylog.telemetry.TelemetryProperties
import com.briteto.babylog.telemetry.TelemetryRuntime
import com.briteto.babylog.telemetry.TelemetryTransport
import com.briteto.babylog.telemetry.TelemetryUploadResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Signed in: a session "environment:userId" exists only for a non-blank session id, and collection
 * needs cloud and account consent, that session and no recovery. Signed out: there is no session,
 * and collection needs no recovery plus either a positive generation (cloud consent) or local
 * consent. Example: signed out, cloud accepted, generation 0 gives allowed false and known false.
 */
internal fun telemetryBindingDecision(
    state: AuthState,
    environment: String,
    localAccepted: Boolean,
    cloudAccepted: Boolean,
    accountAccepted: Boolean,
): BindingDecision =
    when (state) {
        is AuthState.SignedIn -> BindingDecision(
            session = state.sessionId.takeIf { it.isNotBlank() }?.let { TelemetrySession("$environment:${state.userId}", it) },
            allowed = cloudAccepted && accountAccepted && state.sessionId.isNotBlank() &&
                state.recovery == null,
            known = true,
        )
        is AuthState.SignedOut -> BindingDecision(
            session = null,
            allowed = state.recovery == null &&
                if (cloudAccepted) state.generation > 0 else localAccepted,
            known = !cloudAccepted || state.generation != 0L,
        )
    }

/**
 * Keeps the text before the first dot. "14.1.2" gives "14" and "014" gives "14". Null, empty,
 * non-digit or longer than three digits gives "0".
 */
internal fun telemetryOsMajor(release: String?): String {
    val major = release?.substringBefore('.') ?: return "0"
    if (!major.matches(Regex("[0-9]{1,3}"))) return "0"
    return major.toIntOrNull()?.toString() ?: "0"
}

/**
 * encodeDefaults makes fields that still hold their default values appear in the body. A new Json
 * instance is built on each call.
 */
fun telemetryWireBody(batch: TelemetryBatch): String =
    Json { encodeDefaults = true }.encodeToString(TelemetryBatch.serializer(), batch)

class TelemetryBinding internal constructor(
    val runtime: TelemetryRuntime,
    private val auth: AuthRepository,
    private val privacy: PrivacyConsentStore,
    private val environment: String,
    private val scope: CoroutineScope,
    private val enabled: Boolean,
) {
    // Becomes true only at the end of start's setup. reconcile and loginCompleted do nothing
    // before then.
    private val mutableReady = MutableStateFlow(false)
    val ready = mutableReady.asStateFlow()
    // The revision grows by one each time the session or the allowed flag changes. frameReporter
    // compares the object by identity.
    private val mutableContext = MutableStateFlow(TelemetryBindingContext(null, allowed = false, revision = 0))
    internal val current = mutableContext.asStateFlow()
    private val mutableScreen = MutableStateFlow(DiagnosticOperation.APP_START)
    val screenOperation = mutableScreen.asStateFlow()
    private val opens = ForegroundOpenPolicy()
    private var started = false
    private var spanPreparation: Job? = null
    private var appSpan: DiagnosticSpan? = null
    private var homeSpan: DiagnosticSpan? = null
    // The startup span is attempted at most once per binding, and is skipped if the first layout
    // already happened.
    private var appStartAttempted = false
    private var appLayoutSeen = false
    private var homeLayoutSeen = false
    // Volatile because frame reporter lambdas and launched coroutines read these outside the
    // lifecycle callbacks.
    @Volatile private var foreground = false
    @Volatile private var foregroundId = 0L
    // Session whose login completion is waiting to be emitted once collection is allowed.
    private var pendingLogin: TelemetrySession? = null

    // Once set, decision disallows this session for the rest of the binding's lifetime.
    @Volatile private var deletedSession: TelemetrySession? = null

    // One-shot: later calls return at once.
    fun start() {
        if (started) return
        started = true
        scope.launch {
            // Auth is restored only with cloud consent. Cancellation is rethrown so the generic
            // catch does not swallow it.
            if (privacy.snapshot().cloudAccepted) {
                try {
                    auth.restore()
                } catch (throwable: CancellationException) {
                    throw throwable
                } catch (error: Exception) {
                    // Startup continues without a restored session.
                }
            }
            runtime.initialize()
            if (enabled) {
                try {
                    // Initial consent is applied only when telemetry is enabled.
                    runtime.setInitialConsent(true, true)
                } catch (throwable: CancellationException) {
                    throw throwable
                } catch (error: Exception) {
                    // Startup continues with the current consent.
                }
            }
            // Ready is set before collecting, so the first combined emission runs a real
            // reconcile.
            mutableReady.value = true
            // combine emits only after all three flows have produced a value, then on each change.
            // The values are ignored because reconcile rereads everything itself.
            combine(auth.state, privacy.changes, runtime.consent) { _, _, _ -> }.collect { reconcile() }
        }
    }

    private fun decision(): BindingDecision {
        // Auth is read before and after the consent reads, and compared by identity, to detect a
        // change in between.
        val authBefore = auth.state.value
        val preferences = privacy.snapshot()
        val userId = (authBefore as? AuthState.SignedIn)?.userId
        val accountAccepted = userId?.let { privacy.cloudAccountAccepted(it) } ?: false
        // The auth state changed while consents were read, so the outcome is not known yet.
        if (auth.state.value !== authBefore) return BindingDecision(null, allowed = false, known = false)
        val computed = telemetryBindingDecision(
            state = authBefore,
            environment = environment,
            localAccepted = preferences.localAccepted,
            cloudAccepted = preferences.cloudAccepted,
            accountAccepted = accountAccepted,
        )
        // Disabled telemetry or a deleted session vetoes collection. A signed-out null session
        // never matches a deleted one.
        val accountStillAllowed = enabled && computed.allowed &&
            (deletedSession == null || computed.session != deletedSession)
        return computed.copy(allowed = accountStillAllowed)
    }

    private fun reconcile() {
        if (!mutableReady.value) return
        // Turning metrics off drops any pending login event.
        if (!runtime.consent.value.metricsEnabled) pendingLogin = null
        val placement = decision()
        val session = placement.session
        // An unknown outcome leaves the runtime context untouched. It resets the open memory so a
        // later known pass can emit app-opened again.
        if (!placement.known) {
            opens.claim(foregroundId, null, false)
            return
        }
        runtime.updateContext(session, placement.allowed)
        val before = mutableContext.value
        // A changed decision cancels running spans and forgets the home layout. The pending login
        // survives only if it belongs to the new session.
        if (before.session != session || before.allowed != placement.allowed) {
            cancelSpans()
            homeLayoutSeen = false
            mutableContext.value = TelemetryBindingContext(session, placement.allowed, before.revision + 1)
            if (pendingLogin != session) pendingLogin = null
        }
        // Example: foregroundStarted sets id 3, and the first allowed reconcile emits app-opened.
        // Later reconciles with id 3 and the same session emit nothing, but a new session emits
        // again.
        if (opens.claim(foregroundId, session, foreground && placement.allowed && runtime.consent.value.metricsEnabled)) {
            if (session == null) runtime.track(TelemetryEvent.APP_OPENED) else runtime.trackForSession(session, TelemetryEvent.APP_OPENED)
        }
        if (placement.allowed && session != null && pendingLogin == session && runtime.consent.value.metricsEnabled) {
            runtime.trackForSession(session, TelemetryEvent.LOGIN_COMPLETED, TelemetryProperties(result = DiagnosticResult.SUCCESS))
            pendingLogin = null
        }
        // Spans need the app in the foreground, collection allowed and diagnostics consent.
        if (!foreground || !placement.allowed || !runtime.consent.value.diagnosticsEnabled) {
            cancelSpans()
            return
        }
        // Only one preparation job runs at a time.
        if (spanPreparation?.isActive == true) return
        spanPreparation = scope.launch {
            runtime.awaitPersistence()
            // State may change while persistence is awaited, so every condition is checked again.
            if (!foreground || !decision().allowed || !runtime.consent.value.diagnosticsEnabled) return@launch
            if (!appStartAttempted) {
                appStartAttempted = true
                if (!appLayoutSeen) {
                    // Startup time is measured from process start to now.
                    val elapsed = SystemClock.elapsedRealtime() -
                        android.os.Process.getStartElapsedRealtime()
                    appSpan = runtime.startStartup(elapsed)
                }
            }
            // The home span starts only on the HOME_READY screen, before home is laid out and when
            // no home span is running.
            if (mutableScreen.value == DiagnosticOperation.HOME_READY && !homeLayoutSeen && homeSpan == null) {
                homeSpan = runtime.startSpan(DiagnosticOperation.HOME_READY)
            }
        }
    }

    fun loginCompleted(session: TelemetrySession) {
        // Ignored unless ready, metrics are on and the given session is the current one.
        if (!mutableReady.value || !runtime.consent.value.metricsEnabled || decision().session != session) return
        pendingLogin = session
        reconcile()
    }

    fun foregroundStarted() {
        // Repeated starts are ignored. A new foreground id lets app-opened fire again.
        if (foreground) return
        foreground = true
        foregroundId += 1
        homeLayoutSeen = false
        reconcile()
    }

    fun foregroundStopped(changingConfigurations: Boolean) {
        // A configuration change cancels spans but stays in the foreground, without a new id or a
        // flush.
        if (changingConfigurations) {
            cancelSpans()
            return
        }
        foreground = false
        cancelSpans()
        runtime.flush()
    }

    fun firstLayout() {
        // Marks the layout so the startup span is never started later, and finishes a running one
        // as success.
        appLayoutSeen = true
        appSpan?.finish(DiagnosticResult.SUCCESS)
        appSpan = null
    }

    fun homeReady() {
        // The screen switch comes first because screen resets homeLayoutSeen. The flag is then set
        // so no new home span starts.
        if (!foreground || !decision().allowed) return
        screen(DiagnosticOperation.HOME_READY)
        homeLayoutSeen = true
        homeSpan?.finish(DiagnosticResult.SUCCESS)
        homeSpan = null
    }

    fun screen(operation: DiagnosticOperation) {
        // Same operation is a no-op. Otherwise any home span is cancelled and reconcile may start
        // a new one.
        if (mutableScreen.value == operation) return
        homeSpan?.finish(DiagnosticResult.CANCELLED)
        homeSpan = null
        homeLayoutSeen = false
        mutableScreen.value = operation
        reconcile()
    }

    fun frameReporter(operation: DiagnosticOperation): (Int, Int, Int) -> Unit {
        // The context and foreground id are captured when the reporter is created.
        val stableContext = mutableContext.value
        val stableForeground = foregroundId
        val reporter = runtime.frameReporter(operation)
        // Frames are only reported while the foreground period and context they were created for are still current.
        return { count, slow, frozen ->
            val placement = decision()
            if (foreground && stableForeground == foregroundId && mutableContext.value === stableContext &&
                placement.known && placement.allowed && placement.session == stableContext.session
            ) reporter(count, slow, frozen)
        }
    }

    fun accountDeleted(expected: TelemetrySession) {
        // Only the current session can be marked deleted.
        if (decision().session != expected) return
        deletedSession = expected
        pendingLogin = null
        runtime.updateContext(expected, collectionAllowed = false)
        cancelSpans()
        // UNDISPATCHED runs the coroutine on the caller's thread up to its first suspension.
        // Consent failures are swallowed so reconcile still runs.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            runCatching { runtime.setConsent(metricsEnabled = false, diagnosticsEnabled = false) }
            reconcile()
        }
    }

    private fun cancelSpans() {
        spanPreparation?.cancel(); spanPreparation = null
        appSpan?.finish(DiagnosticResult.CANCELLED); appSpan = null
        homeSpan?.finish(DiagnosticResult.CANCELLED); homeSpan = null
    }

    private fun uploadCurrent(session: TelemetrySession?): Boolean {
        // Uploads go ahead only for the session the current decision allows, with ready, enabled
        // and metrics on.
        val placement = decision()
        return enabled && mutableReady.value && runtime.consent.value.metricsEnabled &&
            placement.known && placement.allowed && placement.session == session
    }

    fun transport(http: HttpTransport): TelemetryTransport = object : TelemetryTransport {
        // The decision is checked before credentials, after fetching them and after serializing. A
        // signed-in upload also needs fresh credentials that rebuild the same session.
        override suspend fun upload(session: TelemetrySession?, batch: TelemetryBatch): TelemetryUploadResult {
            return try {
                if (!uploadCurrent(session)) return TelemetryUploadResult.UNAUTHORIZED
                val headers = if (session == null) emptyMap() else {
                    val fresh = auth.freshCredentials()
                    val authenticated = TelemetrySession("$environment:${fresh.userId}", fresh.sessionId)
                    if (authenticated != session || !uploadCurrent(session)) {
                        return TelemetryUploadResult.UNAUTHORIZED
                    }
                    mapOf("Authorization" to "Bearer ${fresh.accessToken}")
                }
                val body = telemetryWireBody(batch)
                if (!uploadCurrent(session)) return TelemetryUploadResult.UNAUTHORIZED
                val call = HttpCall("POST", "/v1/analytics/events", headers, body)
                // Example: 204 gives success, 403 unauthorized, 429 or 503 retry, and 404
                // rejected.
                when (http.execute(call).status) {
                    in 200..299 -> TelemetryUploadResult.SUCCESS
                    401, 403 -> TelemetryUploadResult.UNAUTHORIZED
                    408, 429, in 500..599 -> TelemetryUploadResult.RETRY
                    else -> TelemetryUploadResult.REJECTED
                }
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (exception: AuthException) {
                // Network, rate-limit and storage auth failures retry. Every other auth failure
                // counts as unauthorized.
                when (exception.reason) {
                    AuthFailure.NETWORK, AuthFailure.RATE_LIMITED, AuthFailure.STORAGE -> TelemetryUploadResult.RETRY
                    else -> TelemetryUploadResult.UNAUTHORIZED
                }
            } catch (error: Exception) {
                // Any other exception is treated as transient and retried.
                TelemetryUploadResult.RETRY
            }
        }
    }
}
