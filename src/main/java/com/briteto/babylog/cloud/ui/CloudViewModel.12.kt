package com.briteto.babylog.cloud.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.briteto.babylog.cloud.auth.AuthException
import com.briteto.babylog.cloud.auth.AuthFailure
import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.telemetry.DiagnosticOperation
import com.briteto.babylog.telemetry.DiagnosticResult
import com.briteto.babylog.telemetry.DiagnosticSpan
import com.briteto.babylog.telemetry.TelemetryRuntime
import com.briteto.babylog.telemetry.TelemetrySession
import com.briteto.babylog.telemetry.telemetryError
import com.briteto.babylog.telemetry.telemetrySession
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the login screen state and runs the phone-code, registration and password sign-in actions
 * against the repository, one at a time.
 */
class CloudViewModel(
    private val connect: ConnectNaturalLanguageCloudUseCase,
    private val observeOverview: ObserveCloudOverviewUseCase,
    private val observeOperationRecords: ObserveCloudOperationRecordsUseCase,
    private val insights: ObserveCloudInsightsUseCase,
    private val interactions: ObserveInteractionCheckUseCase,
    private val interactionKnowledge: CloudInteractionKnowledgeGateway,
    val privacy: PrivacyConsentStore,
    val session: StateFlow<AuthState>,
    private val captureSnapshot: suspend () -> NaturalLanguageSnapshot,
    private val clock: Clock,
    private val dashboard: ConsentedHealthDashboardCapability,
    val repository: CloudRepository,
    private val telemetry: TelemetryRuntime? = null,
    internal val featureEnvironment: String = BuildConfig.BUILD_TYPE,
    private val onLoginCompleted: (TelemetrySession) -> Unit = {},
) : ViewModel() {
    private val mutableLogin = MutableStateFlow(LoginUiState())
    val login: StateFlow<LoginUiState> = mutableLogin

    // Sending a code is not a login, so it runs without a diagnostic span and never calls
    // onLoginCompleted.
    fun sendPhoneCode(phone: String) = performAuth { repository.sendPhoneCode(phone) }
    fun loginWithPhoneCode(phone: String, code: String) =
        performLogin { repository.loginWithPhoneCode(phone, code) }
    fun registerWithPhoneCode(phone: String, code: String, password: String) =
        performLogin { repository.registerWithPhoneCode(phone, code, password) }
    fun loginWithPassword(phone: String, password: String) =
        performLogin { repository.loginWithPassword(phone, password) }

    private fun performLogin(action: suspend () -> Unit) {
        performAuth(diagnostic = true) {
            // Captured before the action so completedLoginSession can compare the session before
            // and after the action.
            val before = session.value as? AuthState.SignedIn
            action()
            // A login that returns without leaving a signed-in session ends here without reporting
            // completion.
            val after = session.value as? AuthState.SignedIn ?: return@performAuth
            // If the session no longer matches the one this view model tracks, the completion
            // belongs to another login and is not reported.
            if (!matchesAuth(after)) return@performAuth
            val gatewayIdentity = repository.gateway.identity()
            // A null result means no completed login to report.
            val completed = com.briteto.babylog.telemetry.completedLoginSession(
                before = before,
                after = after,
                gatewayIdentity = gatewayIdentity,
                environment = featureEnvironment,
            ) ?: return@performAuth
            // A throwing callback is ignored so that a successful login is never shown as an
            // error.
            runCatching { onLoginCompleted(completed) }
        }
    }

    // Runs one auth action at a time, mapping failures to a user message and optionally tracing it.
    private fun performAuth(diagnostic: Boolean = false, action: suspend () -> Unit) {
        // A second call while one is running is dropped; the check and set are not atomic, so they
        // rely on being called from the main thread.
        if (mutableLogin.value.busy) return
        // Starting a fresh state also clears the previous error message.
        mutableLogin.value = LoginUiState(busy = true)
        viewModelScope.launch {
            // Read before the action so a failure is attributed to the session that started the
            // attempt.
            val state = session.value
            val signedIn = state as? AuthState.SignedIn
            val telemetrySession = signedIn?.let {
                telemetrySession(
                    CloudIdentity(it.userId, it.generation, it.sessionId),
                    featureEnvironment,
                )
            }
            val span: DiagnosticSpan? =
                if (diagnostic) telemetry?.startSpanForSession(telemetrySession, DiagnosticOperation.LOGIN) else null
            // Stays CANCELLED unless the action succeeds or a failure is recorded below.
            var result = DiagnosticResult.CANCELLED
            try {
                action()
                result = DiagnosticResult.SUCCESS
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates; the finally block still closes
                // the span and clears busy.
                throw e
            } catch (e: Exception) {
                // Failures are traced only for diagnostic calls whose session still matches, and
                // never for SESSION_CHANGED; otherwise the span ends as CANCELLED.
                if (diagnostic && matchesAuth(state) &&
                    (e as? AuthException)?.reason != AuthFailure.SESSION_CHANGED
                ) {
                    result = DiagnosticResult.FAILURE
                    telemetry?.captureForSession(telemetrySession, DiagnosticOperation.LOGIN, telemetryError(e))
                }
                // Exceptions other than AuthException get the generic message.
                val message = when ((e as? AuthException)?.reason) {
                    AuthFailure.INVALID_INPUT ->
                        "\u8bf7\u68c0\u67e5\u624b\u673a\u53f7\u3001\u9a8c\u8bc1\u7801\u548c\u5bc6\u7801\u683c\u5f0f\u3002"
                    AuthFailure.RATE_LIMITED ->
                        (e as? AuthException)?.retryAfterSeconds?.let {
                            "\u8bf7\u6c42\u8fc7\u4e8e\u9891\u7e41\uff0c\u8bf7\u7b49\u5f85 $it \u79d2\u540e\u91cd\u8bd5\u3002"
                        } ?: "\u64cd\u4f5c\u8fc7\u4e8e\u9891\u7e41\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002"
                    AuthFailure.REJECTED ->
                        "\u9a8c\u8bc1\u672a\u901a\u8fc7\uff0c\u8bf7\u68c0\u67e5\u8f93\u5165\u6216\u91cd\u65b0\u83b7\u53d6\u9a8c\u8bc1\u7801\u3002"
                    AuthFailure.APPLE_NOT_CONFIGURED ->
                        "Apple \u767b\u5f55\u6682\u672a\u5f00\u653e\u3002\u8bf7\u7ee7\u7eed\u4f7f\u7528\u539f\u6709 iOS \u8d26\u53f7\uff0c\u52ff\u91cd\u65b0\u6ce8\u518c\u4ee5\u514d\u521b\u5efa\u53e6\u4e00\u4e2a\u8d26\u53f7\u3002"
                    AuthFailure.INVALID_CALLBACK ->
                        "\u767b\u5f55\u94fe\u63a5\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u53d1\u8d77 Apple \u767b\u5f55\u3002"
                    AuthFailure.STORAGE ->
                        "\u65e0\u6cd5\u5b89\u5168\u4fdd\u5b58\u767b\u5f55\u72b6\u6001\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u5e94\u7528\u540e\u91cd\u8bd5\u3002"
                    AuthFailure.SESSION_TIME_INVALID ->
                        "\u767b\u5f55\u6709\u6548\u671f\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u624b\u673a\u7684\u65e5\u671f\u548c\u65f6\u95f4\u540e\u91cd\u8bd5\u3002"
                    AuthFailure.INVALID_RESPONSE ->
                        "\u767b\u5f55\u670d\u52a1\u8fd4\u56de\u7684\u7ed3\u679c\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002"
                    AuthFailure.DISABLED ->
                        if (!privacy.snapshot().cloudAccepted) {
                            "\u8bf7\u5148\u9605\u8bfb\u5e76\u9009\u62e9\u662f\u5426\u542f\u7528\u4e91\u7aef\u670d\u52a1\u3002"
                        } else {
                            "\u6682\u65f6\u65e0\u6cd5\u8fde\u63a5\u4e91\u7aef\uff0c\u8bf7\u68c0\u67e5\u66f4\u65b0\u6216\u7a0d\u540e\u91cd\u8bd5\u3002"
                        }
                    AuthFailure.EXPIRED, AuthFailure.SIGN_IN_REQUIRED ->
                        "\u767b\u5f55\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\u3002"
                    AuthFailure.SESSION_CHANGED ->
                        "\u767b\u5f55\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u64cd\u4f5c\u3002"
                    else ->
                        "\u6682\u65f6\u65e0\u6cd5\u8fde\u63a5\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002"
                }
                mutableLogin.update { it.copy(error = message) }
            } finally {
                span?.finish(result)
                // Uses copy, so an error set above survives clearing busy.
                mutableLogin.update { it.copy(busy = false) }
            }
        }
    }

}
