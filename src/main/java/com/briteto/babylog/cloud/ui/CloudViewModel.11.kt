package com.briteto.babylog.cloud.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.data.CloudRepository
import com.briteto.babylog.cloud.model.CloudException
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.telemetry.DiagnosticOperation
import com.briteto.babylog.telemetry.DiagnosticResult
import com.briteto.babylog.telemetry.TelemetryRuntime
import com.briteto.babylog.telemetry.telemetryError
import com.briteto.babylog.telemetry.telemetrySession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CloudViewModel(
    val repository: CloudRepository,
    private val featureEnvironment: String,
    internal val telemetry: TelemetryRuntime?,
    val session: StateFlow<AuthState>,
    val cloud: StateFlow<CloudState>,
) : ViewModel() {
    private val mutableLogin = MutableStateFlow(LoginUiState())
    internal val mutableStats = MutableStateFlow(StatsUiState())
    internal val mutableWork = MutableStateFlow(CloudWorkUiState())
    internal val acceptedPrivacy =
        MutableStateFlow(false)
    private val widgetTapRouter = WidgetTapRouter()
    private var foregroundJob: Job? = null

    /** Number of widget cold-launch bootstraps in progress; foreground sync is skipped while positive. */
    internal var activeBootstrapCount = 0
    internal var statsJob: Job? = null
    internal var statsRequest = 0L

    fun loadStats(days: Int = mutableStats.value.days) {
        // Any other range is ignored, and the current stats state is left as it is.
        if (days !in setOf(1, 7, 14)) return
        val signedIn = session.value as? AuthState.SignedIn ?: return
        val babyId = cloud.value.selectedBabyId ?: return
        // Cancelling the earlier job, together with the request counter, keeps a slower old load
        // from overwriting a newer one.
        statsJob?.cancel()
        val selectionVersion = repository.selectionVersion
        val request = ++statsRequest

        // A result only applies while it is the latest request for the same account, baby and selection.
        fun currentRequest() =
            request == statsRequest && isCurrent(signedIn, babyId) &&
                selectionVersion == repository.selectionVersion

        mutableStats.value = StatsUiState(days, true)
        statsJob = viewModelScope.launch {
            try {
                val stats = repository.loadStats(signedIn, babyId, days)
                if (currentRequest()) mutableStats.value = StatsUiState(days, false, stats)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: CloudException) {
                if (currentRequest()) {
                    mutableStats.value = StatsUiState(days, false, null, exception.failure?.let { message(it) })
                }
            }
        }
    }

    fun onForeground() {
        if (activeBootstrapCount > 0) return
        // At most one foreground refresh runs at a time, and extra calls are dropped rather than
        // queued.
        if (foregroundJob?.isActive == true) return
        if (widgetTapRouter.isNavigating) return
        foregroundJob = viewModelScope.launch {
            try {
                val signedIn = session.value as? AuthState.SignedIn
                if (signedIn != null && acceptedPrivacy.value) {
                    cloudSync { repository.refresh(signedIn) }
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                // Failures are already reflected in the cloud state; the next foreground retries.
            }
        }
    }

    fun onConnectivityLost() {
        performWork { repository.markConnectivityLost() }
    }

    /** Runs a cloud sync inside a diagnostic span, reporting failures only while the signed-in identity is unchanged. */
    private suspend fun cloudSync(action: suspend () -> Unit) {
        val identity = repository.gateway.identity()
        // With no identity there is no consent session, so neither a span nor any capture happens.
        val consentSession = identity?.let { telemetrySession(it, featureEnvironment) }
        val span =
            consentSession?.let { telemetry?.startSpanForSession(it, DiagnosticOperation.CLOUD_SYNC) }
        // Starts as CANCELLED so the span still finishes with a result if the action is cancelled
        // or the identity changes before it completes.
        var result = DiagnosticResult.CANCELLED
        try {
            action()
            // Results are only recorded while the gateway identity matches the one captured before
            // the action. After a sign-out or switch, the span stays CANCELLED and nothing is
            // captured for the old session.
            if (identity != null && repository.gateway.identity() == identity) {
                result =
                    if (cloud.value.error == null) {
                        DiagnosticResult.SUCCESS
                    } else {
                        DiagnosticResult.FAILURE
                    }
                cloud.value.error?.let {
                    if (consentSession != null) {
                        telemetry?.captureForSession(
                            consentSession,
                            DiagnosticOperation.CLOUD_SYNC,
                            telemetryError(it)
                        )
                    }
                }
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            if (
                identity != null &&
                repository.gateway.identity() == identity
            ) {
                result = DiagnosticResult.FAILURE
                if (consentSession != null) {
                    telemetry?.captureForSession(
                        consentSession,
                        DiagnosticOperation.CLOUD_SYNC,
                        telemetryError(exception)
                    )
                }
            }
            // Rethrows after recording so callers still see the failure. onForeground swallows it.
            throw exception
        } finally {
            span?.finish(result)
        }
    }

    private fun performWork(action: suspend () -> Unit) {
        val generation = session.value.generation
        val baby = cloud.value.selectedBabyId
        viewModelScope.launch {
            // Skips the action if the session generation or the selected baby changed between
            // scheduling and running.
            if (session.value.generation != generation || cloud.value.selectedBabyId != baby) return@launch
            try { action() } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // Shows the failure only while the same generation and baby remain selected, so
                // stale errors never reach a new session.
                if (session.value.generation == generation && cloud.value.selectedBabyId == baby) mutableWork.update { it.copy(message = (exception as? CloudException)?.failure?.let { f -> message(f) } ?: "操作未完成，请重试；本机已保存的内容会保留。") }
            }
        }
    }

    private fun notice(value: String) { mutableLogin.update { it.copy(message = value) } }
}
