/*
 * Loads comparison statistics for one baby of a shared session and publishes them as a state flow
 * for the UI. Each public entry point first checks that the session is still current, resets the
 * state when the session token has changed, and then starts a load through loadInternal, which
 * replaces any running job with a new one that runs loadSuspend. reloadIfAffected instead runs
 * loadSuspend in the caller's own coroutine. A request epoch, together with canApply, makes sure
 * that only the newest load for the same session, baby and period can write its result or error.
 */
package com.briteto.babylog.cloud.together

import com.briteto.babylog.cloud.model.CloudException
import com.briteto.babylog.cloud.model.CloudFailure
import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.records.BasicStats
import com.briteto.babylog.cloud.records.StatsRepository
import com.briteto.babylog.cloud.ui.message
import com.briteto.babylog.cloud.ui.statsProfilePresentation
import java.time.Clock
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class TogetherInsightsController(
    private val scopedGateway: TogetherScopedGateway,
    private val currentSession: () -> TogetherSession?,
    private val isSessionCurrent: (TogetherSession) -> Boolean,
    private val onRecheckBabies: () -> Unit = {},
    private val scope: CoroutineScope,
    private val clock: Clock = Clock.systemUTC(),
) {
    private val mutableState = MutableStateFlow(TogetherInsightsUiState())
    val state: StateFlow<TogetherInsightsUiState> = mutableState.asStateFlow()
    private var statsJob: Job? = null
    // Bumped on every reset and at the start of every load; a load writes state only if the epoch
    // it captured still matches.
    private var requestEpoch = 0L
    /** The facts loaded in this session, by source baby, so the switcher can tell which are in hand. */
    val statsFactsBySource = mutableMapOf<String, BasicStats>()

    // Cancelling the job and bumping the epoch make any load still running fail canApply. A new
    // session starts on its first baby with a 7-day period and the role "unknown".
    fun resetForSession(session: TogetherSession?) {
        statsJob?.cancel()
        statsJob = null
        requestEpoch += 1L
        statsFactsBySource.clear()
        mutableState.value = when (session) {
            null -> TogetherInsightsUiState()
            else -> TogetherInsightsUiState(
                sessionToken = session.sessionToken,
                sourceBabyId = session.firstBabyId,
                days = 7,
                loading = false,
                result = null,
                error = null,
                role = "unknown",
            )
        }
    }

    fun selectSourceBaby(babyId: String, zone: ZoneId = ZoneId.systemDefault()) {
        val session = currentSession()?.takeIf(isSessionCurrent) ?: return
        // canonicalId may throw; runCatching turns that into null, so malformed ids and ids
        // outside the session are ignored without any error.
        val selectedId = runCatching { canonicalId(babyId) }.getOrNull()
            ?.takeIf { it in session.babyIds }
            ?: return
        ensureSessionInitialized(session)
        // Picking the same baby again does nothing while its load is running or its result is
        // already shown.
        if (mutableState.value.sourceBabyId == selectedId &&
            (mutableState.value.loading || mutableState.value.result?.babyId == selectedId)
        ) {
            return
        }
        // The old result is cleared first, so the previous baby's figures are never shown under
        // the new selection.
        mutableState.value = mutableState.value.copy(
            sourceBabyId = selectedId,
            result = null,
            error = null,
            role = "unknown",
        )
        loadInternal(session, selectedId, mutableState.value.days, zone)
    }

    fun selectDays(days: Int, zone: ZoneId = ZoneId.systemDefault()) {
        // Only 7 or 14 days are accepted; a request for 30 is ignored.
        if (days !in SUPPORTED_PERIOD_DAYS) return
        val session = currentSession()?.takeIf(isSessionCurrent) ?: return
        ensureSessionInitialized(session)
        val sourceId = mutableState.value.sourceBabyId ?: session.firstBabyId
        loadInternal(session, sourceId, days, zone)
    }

    fun ensureLoaded(zone: ZoneId = ZoneId.systemDefault()) {
        val session = currentSession()?.takeIf(isSessionCurrent) ?: return
        ensureSessionInitialized(session)
        val state = mutableState.value
        val sourceId = state.sourceBabyId ?: session.firstBabyId
        // ensureLoaded never interrupts a load in progress. It also returns early when the shown
        // result already matches the baby and period and there is no error.
        if (state.loading) return
        if (state.result?.babyId == sourceId &&
            state.result.requestedDays == state.days &&
            state.error == null
        ) {
            return
        }
        loadInternal(session, sourceId, state.days, zone)
    }

    fun refresh(zone: ZoneId = ZoneId.systemDefault()) {
        val session = currentSession()?.takeIf(isSessionCurrent) ?: return
        ensureSessionInitialized(session)
        val state = mutableState.value
        loadInternal(session, state.sourceBabyId ?: session.firstBabyId, state.days, zone)
    }

    fun refreshIfLoaded(zone: ZoneId = ZoneId.systemDefault()) {
        val session = currentSession()?.takeIf(isSessionCurrent) ?: return
        val state = mutableState.value
        // Refreshes only a session that has already shown a result or an error under this token;
        // an idle state stays idle.
        if (state.sessionToken != session.sessionToken || (state.result == null && state.error == null)) return
        refresh(zone)
    }

    // Suspends in the caller's coroutine rather than in statsJob, so the caller waits for the
    // reload to finish.
    internal suspend fun reloadIfAffected(
        session: TogetherSession,
        affectedBabies: Set<String>,
        zone: ZoneId = ZoneId.systemDefault(),
    ) {
        if (!isSessionCurrent(session)) return
        val state = mutableState.value
        val sourceBabyId = state.sourceBabyId ?: return
        if (state.sessionToken != session.sessionToken || sourceBabyId !in affectedBabies) return
        // A source that was never loaded or requested is not loaded here.
        if (state.result == null && !state.loading && state.error == null) return
        loadSuspend(session, sourceBabyId, state.days, zone)
    }

    private fun ensureSessionInitialized(session: TogetherSession) {
        if (mutableState.value.sessionToken != session.sessionToken) {
            resetForSession(session)
        }
    }

    private fun loadInternal(
        session: TogetherSession,
        babyId: String,
        days: Int,
        zone: ZoneId,
    ) {
        if (!isSessionCurrent(session) || babyId !in session.babyIds) return
        statsJob?.cancel()
        // The launched job is stored so that the next load or reset can cancel it.
        statsJob = scope.launch { loadSuspend(session, babyId, days, zone) }
    }

    private suspend fun loadSuspend(
        session: TogetherSession,
        babyId: String,
        days: Int,
        zone: ZoneId,
    ) {
        if (!isSessionCurrent(session) || mutableState.value.sessionToken != session.sessionToken) return
        // A new epoch here invalidates any earlier load of the same session.
        requestEpoch += 1L
        val epoch = requestEpoch
        val currentJob = statsJob
        // When reloadIfAffected calls in from another coroutine, the running statsJob is
        // cancelled. Comparing against coroutineContext[Job] keeps a job started by loadInternal
        // from cancelling itself.
        if (currentJob != null && currentJob.isActive && currentJob != coroutineContext[Job]) {
            currentJob.cancel()
        }
        mutableState.value = mutableState.value.copy(
            sourceBabyId = babyId,
            days = days,
            loading = true,
            result = mutableState.value.result?.takeIf { it.babyId == babyId },
            error = null,
        )
        try {
            // The baby's role is read before and after loading stats; a role change in between retries once.
            val verified = run {
                // Two attempts at most. If the role differs before and after both times, the block
                // yields null, which is reported as a conflict.
                repeat(2) {
                    val before = scopedGateway.readVerifiedBaby(session, babyId)
                    // A repository is built on this session's gateway for each attempt, using the
                    // clock's current instant as the reference time.
                    val statsResult = StatsRepository(scopedGateway.asStatsCloudGateway(session)).loadWithComparison(
                        babyId,
                        days,
                        zone,
                        clock.instant(),
                    )
                    val after = scopedGateway.readVerifiedBaby(session, babyId)
                    if (after.role == before.role) return@run after to statsResult
                }
                null
            }
            // A result from a request that was superseded, or from a session that was reset, is
            // dropped without touching the state.
            if (!canApply(session, babyId, days, epoch)) return
            // Stats that the presentation for the verified baby's profile does not accept are
            // treated the same as an unstable role.
            if (verified == null || !statsProfilePresentation(verified.first.baby, zone).accepts(verified.second, babyId)) {
                mutableState.value = mutableState.value.copy(
                    loading = false,
                    result = null,
                    error = CloudFailure.CONFLICT.message(),
                )
                return
            }
            val (baby, result) = verified
            statsFactsBySource[babyId] = result
            // The state is rebuilt from scratch so that the role read after loading goes with the
            // result.
            mutableState.value = TogetherInsightsUiState(
                sessionToken = session.sessionToken,
                sourceBabyId = babyId,
                days = days,
                loading = false,
                result = result,
                error = null,
                role = baby.role,
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that it propagates and is never shown as an error.
            throw error
        } catch (error: Exception) {
            if (!canApply(session, babyId, days, epoch)) return
            val failure = (error as? CloudException)?.failure
            // A scope reset that arrives after the session has ended is ignored without any
            // message.
            if (failure == CloudFailure.SCOPE_RESET && !isSessionCurrent(session)) return
            // A forbidden answer asks the owner to recheck which babies this session may see.
            if (failure == CloudFailure.FORBIDDEN) onRecheckBabies()
            mutableState.value = mutableState.value.copy(
                loading = false,
                result = if (failure == CloudFailure.CONFLICT || failure == CloudFailure.FORBIDDEN) {
                    null
                } else {
                    mutableState.value.result
                },
                error = when (failure) {
                    // Exceptions that are not CloudException get a generic retry message, and
                    // capacity failures get their own message.
                    null -> "统计暂时无法读取，请稍后重试。"
                    CloudFailure.CAPACITY -> "这段时间记录较多，已超过统计单次处理的上限（1000 条），暂不展示不全的统计。"
                    else -> failure.message()
                },
            )
        }
    }

    // All five checks must hold: the session is current, the token matches, the baby and period
    // still match, and no newer load has started.
    private fun canApply(
        session: TogetherSession,
        expectedBabyId: String,
        expectedDays: Int,
        expectedEpoch: Long,
    ): Boolean = isSessionCurrent(session) &&
        mutableState.value.sessionToken == session.sessionToken &&
        mutableState.value.sourceBabyId == expectedBabyId &&
        mutableState.value.days == expectedDays &&
        requestEpoch == expectedEpoch

    companion object {
        val SUPPORTED_PERIOD_DAYS = setOf(7, 14)
        const val SINGLE_BABY_ONLY_MODULE_NOTICE = "在首页切换到单个宝宝后查看"
    }
}
