/*
 * Keeps the shared timeline state for a session covering a first and a second baby, fetching each
 * baby's day snapshot through the scoped gateway in coroutines and publishing everything through
 * one StateFlow. Public select and refresh methods first confirm the session is current, reset
 * state when its token differs, then pass the babies the scope filter needs to loadDayInternal,
 * which keeps one launched job per baby. Each load bumps a per-baby epoch, and its result or error
 * is written only while canApply still matches session, selected day and epoch, so superseded
 * loads are dropped. cachedPresentation turns that state into an All or Single view and memoises
 * it in a small LRU cache.
 */
package com.briteto.babylog.cloud.together

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudException
import com.briteto.babylog.cloud.model.CloudFailure
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.ui.TimelineFilter
import com.briteto.babylog.cloud.ui.message
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * currentSession supplies the active session and isSessionCurrent decides whether a session is
 * still valid. onRecheckBabies runs when a load fails with FORBIDDEN, and clock fixes what "today"
 * is for day clamping and resets.
 */
class TogetherTimelineController(
    private val scopedGateway: TogetherScopedGateway,
    private val currentSession: () -> TogetherSession?,
    private val isSessionCurrent: (TogetherSession) -> Boolean,
    private val onRecheckBabies: () -> Unit = {},
    private val scope: CoroutineScope,
    private val clock: Clock = Clock.systemUTC(),
) {
    // Every update replaces the whole value with a copy, so collectors of state always see a
    // complete snapshot.
    private val mutableState = MutableStateFlow(TogetherTimelineUiState())
    val state: StateFlow<TogetherTimelineUiState> = mutableState.asStateFlow()

    // Grows by one for each successful load of any baby and is never reset, so a revision of 0
    // means that baby has not yet loaded successfully.
    private var revisionCounter = 0L
    // Holds at most one launched load job per baby id.
    private val babyJobs = mutableMapOf<String, Job>()
    // Generation number per baby. A load captures its epoch, and any later load or cancelAllJobs
    // raises it, so the older load fails canApply and leaves state untouched.
    private val babyEpochs = mutableMapOf<String, Long>()
    // Every access is wrapped in synchronized on the cache object itself.
    private val presentationCache = PresentationCache()

    // Cancels jobs and clears the cache before writing new state, so nothing from the previous
    // session can land. A null session leaves only today's date. Otherwise the baseline uses the
    // All scope, the "list" and "ALL" defaults and an empty day state for each baby id.
    fun resetForSession(
        session: TogetherSession?,
        zone: ZoneId = ZoneId.systemDefault(),
    ) {
        cancelAllJobs()
        synchronized(presentationCache) { presentationCache.clear() }
        if (session == null) {
            val today = clock.instant().atZone(zone).toLocalDate()
            mutableState.value = TogetherTimelineUiState(selectedDay = today)
            return
        }
        val today = clock.instant().atZone(zone).toLocalDate()
        val baseline = TogetherTimelineUiState(
            session.sessionToken,
            today,
            TogetherTimelineScopeFilter.All,
            "list",
            "ALL",
            session.babyIds.associateWith { TogetherBabyDayState(babyId = it) },
        )
        mutableState.value = baseline
    }

    // A Single filter for a baby outside the session is ignored. A load starts only when the
    // filter actually changes, and it fetches only babies that are neither loaded nor loading.
    fun selectScopeFilter(filter: TogetherTimelineScopeFilter, zone: ZoneId = ZoneId.systemDefault()) {
        val session = currentSession() ?: return
        if (!isSessionCurrent(session)) return
        if (filter is TogetherTimelineScopeFilter.Single && filter.babyId !in session.babyIds) return
        ensureSessionInitialized(session, zone)
        val current = mutableState.value
        if (current.scopeFilter != filter) {
            mutableState.value = current.copy(scopeFilter = filter)
            ensureSelectedDayLoaded(zone)
        }
    }

    // Only "list" or "day" is accepted, and only when the state already belongs to this session.
    // No load follows because the mode does not change which data is needed.
    fun selectSingleDisplayMode(mode: String) {
        val session = currentSession() ?: return
        if (!isSessionCurrent(session)) return
        if (mode in setOf("list", "day") && mutableState.value.sessionToken == session.sessionToken) {
            mutableState.value = mutableState.value.copy(singleDisplayMode = mode)
        }
    }

    // The name is stored without validation; cachedPresentation later normalises it against the
    // filters available for the baby.
    fun selectSingleCategoryFilter(filterName: String) {
        val session = currentSession() ?: return
        if (!isSessionCurrent(session)) return
        if (mutableState.value.sessionToken == session.sessionToken) {
            mutableState.value = mutableState.value.copy(singleCategoryFilterName = filterName)
        }
    }

    // Future days are clamped, so picking tomorrow selects today. On a real change, jobs are
    // cancelled and every baby's state is emptied before a forced load, so no events from the old
    // day remain. Reselecting the same day only fills gaps.
    fun selectDay(day: LocalDate, zone: ZoneId = ZoneId.systemDefault()) {
        val session = currentSession() ?: return
        if (!isSessionCurrent(session)) return
        ensureSessionInitialized(session, zone)
        val today = clock.instant().atZone(zone).toLocalDate()
        val selected = if (day.isAfter(today)) today else day
        val changed = mutableState.value.selectedDay != selected
        if (changed) {
            cancelAllJobs()
            mutableState.value = mutableState.value.copy(
                selectedDay = selected,
                babies = session.babyIds.associateWith { TogetherBabyDayState(babyId = it) },
            )
        }
        loadDayInternal(session, selected, zone, requiredBabiesForCurrentFilter(session), force = changed)
    }

    // Non-forced, so babies that are loading or already loaded for the selected day and zone are
    // skipped.
    fun ensureSelectedDayLoaded(zone: ZoneId = ZoneId.systemDefault()) {
        val session = currentSession() ?: return
        if (!isSessionCurrent(session)) return
        ensureSessionInitialized(session, zone)
        loadDayInternal(session, mutableState.value.selectedDay, zone, requiredBabiesForCurrentFilter(session), force = false)
    }

    // Forces a reload of every required baby, even if it is already loaded or loading.
    fun refresh(zone: ZoneId = ZoneId.systemDefault()) {
        val session = currentSession() ?: return
        if (!isSessionCurrent(session)) return
        ensureSessionInitialized(session, zone)
        loadDayInternal(session, mutableState.value.selectedDay, zone, requiredBabiesForCurrentFilter(session), force = true)
    }

    // Refreshes only if some baby has loaded successfully (revision above 0) or shows an error, so
    // untouched state triggers no fetch.
    fun refreshIfLoaded(zone: ZoneId = ZoneId.systemDefault()) {
        val session = currentSession() ?: return
        if (!isSessionCurrent(session)) return
        val current = mutableState.value
        if (current.sessionToken != session.sessionToken) return
        if (current.babies.values.any { it.revision > 0L || it.error != null }) refresh(zone)
    }

    // Reloads only affected babies that belong to the session and are showing or loading the
    // selected day. The loads run concurrently and the caller suspends until all finish. Each one
    // also cancels that baby's launched job inside loadBabyDaySuspend.
    internal suspend fun reloadBabiesIfLoaded(
        session: TogetherSession,
        affectedBabies: Set<String>,
        zone: ZoneId = ZoneId.systemDefault(),
    ) {
        if (!isSessionCurrent(session)) return
        val current = mutableState.value
        if (current.sessionToken != session.sessionToken) return
        val day = current.selectedDay
        val targets = affectedBabies.filter { babyId ->
            babyId in session.babyIds && (current.babies[babyId]?.day == day || current.babies[babyId]?.loading == true)
        }
        if (targets.isEmpty()) return
        coroutineScope {
            targets.map { babyId ->
                async { loadBabyDaySuspend(session, babyId, day, zone) }
            }.forEach { it.await() }
        }
    }

    // Returns null when the state belongs to another session token.
    internal fun cachedPresentation(
        session: TogetherSession,
        uiState: TogetherTimelineUiState,
        babiesById: Map<String, CloudBaby>,
        zone: ZoneId,
        now: Instant,
    ): TogetherTimelinePresentation? {
        if (uiState.sessionToken != session.sessionToken) return null
        val first = uiState.babies[session.firstBabyId] ?: TogetherBabyDayState(babyId = session.firstBabyId)
        val second = uiState.babies[session.secondBabyId] ?: TogetherBabyDayState(babyId = session.secondBabyId)
        // A sleep counts as running when it has no sleep_end value.
        val openSleep = (first.events + second.events).any {
            it.type == "sleep" && it.data.text("sleep_end") == null
        }
        // While a sleep is still running, the cached presentation expires every 30 seconds.
        val minute = if (openSleep) now.epochSecond / 30L else 0L
        // The key holds every input that changes the output. Revisions change on each successful
        // load. Without a running sleep the bucket stays 0, so an entry lives until another input
        // changes. With one, epochSecond 1000 gives bucket 33 and 1020 gives 34.
        val cacheKey = TogetherTimelineCacheKey(
            sessionToken = session.sessionToken,
            day = uiState.selectedDay,
            zoneId = zone.id,
            scopeFilter = uiState.scopeFilter,
            singleCategoryFilterName = uiState.singleCategoryFilterName,
            firstRevision = first.revision,
            secondRevision = second.revision,
            firstComplete = first.isCompleteFor(uiState.selectedDay, zone),
            secondComplete = second.isCompleteFor(uiState.selectedDay, zone),
            minuteBucket = minute,
        )
        // A hit returns at once and, because the map is access-ordered, marks the entry as
        // recently used.
        synchronized(presentationCache) { presentationCache[cacheKey] }?.let { return it }
        val presentation = when (val scope = uiState.scopeFilter) {
            TogetherTimelineScopeFilter.All -> {
                TogetherTimelinePresentation.All(
                    buildTogetherAllDayPresentation(
                        day = uiState.selectedDay,
                        zone = zone,
                        now = now,
                        firstEvents = first.events.takeIf { first.day == uiState.selectedDay } ?: emptyList(),
                        secondEvents = second.events.takeIf { second.day == uiState.selectedDay } ?: emptyList(),
                        firstBabyId = session.firstBabyId,
                        secondBabyId = session.secondBabyId,
                    ),
                )
            }
            is TogetherTimelineScopeFilter.Single -> {
                val babyState = uiState.babies[scope.babyId] ?: TogetherBabyDayState(babyId = scope.babyId)
                val baby = babyState.baby ?: babiesById[scope.babyId]
                // Available filters come from the baby's raw data, falling back to ALL alone when
                // no baby is known.
                val available = baby?.let { TimelineFilter.availableFor(it.raw) } ?: listOf(TimelineFilter.ALL)
                val selected = TimelineFilter.normalizedSelection(uiState.singleCategoryFilterName, available)
                TogetherTimelinePresentation.Single(
                    buildTogetherSingleDayPresentation(
                        babyId = scope.babyId,
                        day = uiState.selectedDay,
                        zone = zone,
                        now = now,
                        baby = baby,
                        events = babyState.events.takeIf { babyState.day == uiState.selectedDay } ?: emptyList(),
                        categoryFilter = selected,
                        complete = babyState.isCompleteFor(uiState.selectedDay, zone),
                    ),
                )
            }
        }
        // Stores only if the state still has this session's token, so a reset during the build is
        // not repopulated with the old session's view.
        synchronized(presentationCache) {
            if (mutableState.value.sessionToken == session.sessionToken) presentationCache[cacheKey] = presentation
        }
        return presentation
    }

    // A reset here also cancels all jobs and clears the cache.
    private fun ensureSessionInitialized(session: TogetherSession, zone: ZoneId) {
        if (mutableState.value.sessionToken != session.sessionToken) resetForSession(session, zone)
    }

    // For Single the list has one id, or none if that baby is outside the session.
    private fun requiredBabiesForCurrentFilter(session: TogetherSession): List<String> =
        when (val filter = mutableState.value.scopeFilter) {
            TogetherTimelineScopeFilter.All -> session.babyIds
            is TogetherTimelineScopeFilter.Single -> listOf(filter.babyId).filter { it in session.babyIds }
        }

    // Unless forced, a baby is skipped when it is loading or already loaded for the day and zone.
    // Otherwise its previous job is removed and cancelled before the new one is stored.
    private fun loadDayInternal(
        session: TogetherSession,
        day: LocalDate,
        zone: ZoneId,
        targetBabies: List<String>,
        force: Boolean,
    ) {
        if (!isSessionCurrent(session)) return
        targetBabies.forEach { babyId ->
            val current = mutableState.value.babies[babyId]
            if (!force && current != null && (current.loading || current.isLoadedFor(day, zone))) return@forEach
            babyJobs.remove(babyId)?.cancel()
            babyJobs[babyId] = scope.launch { loadBabyDaySuspend(session, babyId, day, zone) }
        }
    }

    // Marks the baby as loading, awaits the snapshot, then writes either the loaded state or an
    // error.
    private suspend fun loadBabyDaySuspend(
        session: TogetherSession,
        babyId: String,
        day: LocalDate,
        zone: ZoneId,
    ) {
        if (!isSessionCurrent(session) || mutableState.value.sessionToken != session.sessionToken) return
        val epoch = (babyEpochs[babyId] ?: 0L) + 1L
        babyEpochs[babyId] = epoch
        val currentJob = babyJobs.remove(babyId)
        // Cancels another still-active job for the same baby, but never the coroutine running this
        // code.
        if (currentJob != null && currentJob.isActive && currentJob != coroutineContext[Job]) currentJob.cancel()
        val current = mutableState.value.babies[babyId] ?: TogetherBabyDayState(babyId = babyId)
        // Events are kept only for the same day and zone, so a reload of the shown day keeps
        // displaying the old events while it runs.
        mutableState.value = mutableState.value.copy(
            babies = mutableState.value.babies + (
                babyId to current.copy(
                    loading = true,
                    error = null,
                    day = day,
                    zoneId = zone.id,
                    events = if (current.day == day && current.zoneId == zone.id) current.events else emptyList(),
                )
                ),
        )
        try {
            val snapshot = scopedGateway.loadDaySnapshot(session, babyId, day, zone)
            // Checked after the await and again just before the write.
            if (!canApply(session, babyId, day, epoch)) return
            revisionCounter += 1L
            val loaded = TogetherBabyDayState(
                babyId = babyId,
                day = day,
                zoneId = zone.id,
                loading = false,
                error = null,
                events = snapshot.events,
                truncated = snapshot.truncated,
                role = snapshot.verified.role,
                baby = snapshot.verified.baby,
                revision = revisionCounter,
            )
            if (!canApply(session, babyId, day, epoch)) return
            mutableState.value = mutableState.value.copy(babies = mutableState.value.babies + (babyId to loaded))
        } catch (exc: CancellationException) {
            throw exc
        } catch (exc: Exception) {
            // Failures from superseded loads are discarded.
            if (!canApply(session, babyId, day, epoch)) return
            val failure = (exc as? CloudException)?.failure
            // SCOPE_RESET is ignored once the session is no longer current.
            if (failure == CloudFailure.SCOPE_RESET && !isSessionCurrent(session)) return
            if (failure == CloudFailure.FORBIDDEN) onRecheckBabies()
            // CAPACITY and a non-cloud exception get fixed messages; other failures use their own
            // message.
            val errorMessage = when (failure) {
                CloudFailure.CAPACITY -> "这一天的记录较多，暂时无法完整显示。"
                null -> "当天记录暂时未能更新，请重试。"
                else -> failure.message()
            }
            val latest = mutableState.value.babies[babyId] ?: TogetherBabyDayState(babyId = babyId)
            // The latest state is reread because it may have changed during the await. CONFLICT
            // and FORBIDDEN clear the events; other failures keep the last events alongside the
            // error.
            mutableState.value = mutableState.value.copy(
                babies = mutableState.value.babies + (
                    babyId to latest.copy(
                        loading = false,
                        error = errorMessage,
                        day = day,
                        zoneId = zone.id,
                        events = if (failure == CloudFailure.CONFLICT || failure == CloudFailure.FORBIDDEN) emptyList() else latest.events,
                    )
                    ),
            )
        }
    }

    // Requires the session to be current, the state to carry its token, the selected day to be
    // unchanged and the baby's epoch to be exactly the one the load captured.
    private fun canApply(session: TogetherSession, babyId: String, expectedDay: LocalDate, expectedEpoch: Long): Boolean =
        isSessionCurrent(session) &&
            mutableState.value.sessionToken == session.sessionToken &&
            mutableState.value.selectedDay == expectedDay &&
            babyEpochs[babyId] == expectedEpoch

    // Bumps the epoch of every baby seen so far. For example, a load holding epoch 3 sees 4 and
    // drops its result.
    private fun cancelAllJobs() {
        babyJobs.values.forEach { it.cancel() }
        babyJobs.clear()
        babyEpochs.keys.toList().forEach { key -> babyEpochs[key] = (babyEpochs[key] ?: 0L) + 1L }
    }

    // Access-ordered (third argument true), so removeEldestEntry drops the least recently used
    // entry once the size exceeds 16.
    private class PresentationCache : LinkedHashMap<TogetherTimelineCacheKey, TogetherTimelinePresentation>(16, 0.75f, true) {
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<TogetherTimelineCacheKey, TogetherTimelinePresentation>?,
        ): Boolean = size > 16
    }
}
