/*
 * Loads a baby's statistics for a day range and publishes either the summary or an error message
 * to mutableStats, timing the work in a telemetry span. After each suspending step it re-checks
 * loadStatsCurrentRequest and returns silently if the request is stale, so an older load never
 * overwrites a newer one. Shared baby metadata is refreshed before and after the load, and the
 * summary is kept only if the refreshed profile accepts it.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.model.CloudException
import com.briteto.babylog.cloud.model.CloudFailure
import com.briteto.babylog.cloud.records.StatsRepository
import com.briteto.babylog.telemetry.DiagnosticOperation
import com.briteto.babylog.telemetry.DiagnosticResult
import com.briteto.babylog.telemetry.telemetryError
import com.briteto.babylog.telemetry.telemetrySession
import java.util.concurrent.CancellationException

internal suspend fun CloudViewModel.loadStatsBlock(
    current: AuthState.SignedIn,
    babyId: String,
    days: Int,
    request: Long,
    selection: Long,
) {
    val identity = CloudIdentity(current.userId, current.generation, current.sessionId)
    val session = identity.telemetrySession(featureEnvironment)
    val span = session?.let { telemetry?.startSpanForSession(it, DiagnosticOperation.STATS_LOAD) }
    // Starts as CANCELLED so that an early return or a rethrown cancellation closes the span as
    // cancelled; only success, or a failure on a still-current request, changes it.
    var diagnostic = DiagnosticResult.CANCELLED
    try {
        if (!loadStatsCurrentRequest(request, current, babyId, selection)) return
        // A failed refresh becomes a CloudException carrying the repository's recorded error, or
        // NETWORK when none is recorded.
        if (!repository.refreshSharedBabyMetadata(babyId)) {
            throw CloudException(repository.state.value.error ?: CloudFailure.NETWORK)
        }
        if (!loadStatsCurrentRequest(request, current, babyId, selection)) return
        val summary = StatsRepository(repository.gateway).loadWithComparison(babyId, days)
        if (!loadStatsCurrentRequest(request, current, babyId, selection)) return
        if (!repository.refreshSharedBabyMetadata(babyId)) {
            throw CloudException(repository.state.value.error ?: CloudFailure.NETWORK)
        }
        if (!loadStatsCurrentRequest(request, current, babyId, selection)) return
        // Returns without publishing when no baby, or more than one baby, has this id.
        val baby = repository.state.value.babies.singleOrNull { it.id == babyId } ?: return
        // A summary the refreshed profile does not accept is treated as a CONFLICT.
        if (!statsProfilePresentation(baby).accepts(summary, babyId)) {
            throw CloudException(com.briteto.babylog.cloud.model.CloudFailure.CONFLICT)
        }
        mutableStats.value = StatsUiState(days = days, result = summary)
        diagnostic = DiagnosticResult.SUCCESS
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (loadStatsCurrentRequest(request, current, babyId, selection)) {
            diagnostic = DiagnosticResult.FAILURE
            session?.let { telemetry?.captureForSession(it, DiagnosticOperation.STATS_LOAD, telemetryError(error)) }
        }
        if (!loadStatsCurrentRequest(request, current, babyId, selection)) return
        mutableStats.value = StatsUiState(
            days = days,
            error = when ((error as? CloudException)?.failure) {
                com.briteto.babylog.cloud.model.CloudFailure.CONFLICT ->
                    "宝宝资料已更新，请重新查看统计。"
                com.briteto.babylog.cloud.model.CloudFailure.CAPACITY ->
                    "这段时间的记录超出当前统计容量，请先切换较短范围。"
                com.briteto.babylog.cloud.model.CloudFailure.REJECTED ->
                    "统计暂时不可用，请稍后重试。"
                else -> (error as? CloudException)?.failure?.message() ?: "统计暂时无法更新，请联网后重试。"
            },
        )
    } finally {
        span?.finish(diagnostic)
    }
}
