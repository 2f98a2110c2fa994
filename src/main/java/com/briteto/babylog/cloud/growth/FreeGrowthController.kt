/*
 * Keeps three observable views for the signed-in user's selected baby: a growth history snapshot,
 * a paged growth browser and the vaccine plan list. All three are reset whenever the baby or
 * session changes. A collector started in init derives a VaccinePlanScope from auth and cloud
 * state and binds it. Every load and plan action captures that scope and a request number, and
 * publishes only if both are still current. An access failure fences the scope and puts an error
 * in all three views; the next load of any view refreshes changes before it reads. The visible*
 * methods lay local events, deletions and pending offline operations over the loaded data.
 */
package com.briteto.babylog.cloud.growth

import com.briteto.babylog.cloud.auth.AuthRepository
import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.data.CloudRepository
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CloudException
import com.briteto.babylog.cloud.model.CloudFailure
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.cloud.model.growthRecordTypes
import com.briteto.babylog.cloud.offline.OfflineOperationState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

class FreeGrowthController internal constructor(
    private val auth: AuthRepository,
    internal val records: CloudRepository,
    private val coroutineScope: CoroutineScope,
    internal val cancelPlanReminder: suspend (String) -> Unit = {},
) {
    // The repository gets isCurrent so it can check, during its own suspending work, that the
    // scope it was given is still live.
    internal val planRepository = VaccinePlanRepository(records.gateway, { isCurrent(it) })

    private val mutableHistory = MutableStateFlow(GrowthHistoryUiState())
    val history: StateFlow<GrowthHistoryUiState> = mutableHistory.asStateFlow()
    private val mutableBrowser = MutableStateFlow(GrowthBrowserUiState())
    val browser: StateFlow<GrowthBrowserUiState> = mutableBrowser.asStateFlow()
    // Cursor stack for the browser: entry 0 is null, meaning the newest page, and each later entry
    // is the last event of the page before it. browserIndex points at the entry used for the page
    // now shown.
    private var browserCursors: List<CloudEvent?> = listOf(null)
    private var browserIndex = 0
    // Request counters let a finished job tell whether a newer load or a rebind has replaced it;
    // results with an older number are dropped.
    private var browserRequest = 0L
    private var historyRequest = 0L
    private var historyJob: Job? = null
    private var browserJob: Job? = null
    private var boundScope: VaccinePlanScope? = null
    // Scope whose access was rejected; the next load refreshes changes before reading again.
    private var fencedScope: VaccinePlanScope? = null
    internal val mutablePlans = MutableStateFlow(VaccinePlansUiState())
    val plans: StateFlow<VaccinePlansUiState> = mutablePlans.asStateFlow()
    private var planJob: Job? = null
    internal var planRequest = 0L

    init {
        coroutineScope.launch {
            // The scope is null when signed out, when the cloud state requires verification or
            // when no baby is selected. selectionVersion is read whenever either flow emits, so
            // reselecting the same baby under a new version still yields a different scope.
            combine(auth.state, records.state) { authState, cloudState ->
                when {
                    authState !is AuthState.SignedIn -> null
                    cloudState.requiresVerification -> null
                    else -> cloudState.selectedBabyId?.let { VaccinePlanScope(CloudIdentity(authState.userId, authState.generation, authState.sessionId), it, records.selectionVersion) }
                }
            }
                .distinctUntilChanged()
                .collect { bind(it) }
        }
        coroutineScope.launch {
            // The first emitted value is skipped, so only later changes reload plans. They reload
            // only while the bound scope is live and not fenced.
            records.vaccinePlanChanges.drop(1).collect {
                val scope = currentScope()
                if (accessVerified && scope == boundScope) loadPlans()
            }
        }
    }

    // Derives the same scope as the init collector, but from the current flow values. This lets
    // isCurrent test live state even before the collector has rebound.
    private fun currentScope(): VaccinePlanScope? {
        val signedIn = auth.state.value as? AuthState.SignedIn ?: return null
        val cloud = records.state.value
        if (cloud.requiresVerification) return null
        return cloud.selectedBabyId?.let { VaccinePlanScope(CloudIdentity(signedIn.userId, signedIn.generation, signedIn.sessionId), it, records.selectionVersion) }
    }

    internal fun isCurrent(scope: VaccinePlanScope?) = currentScope() == scope
    // False in the gap after auth or cloud state changes and before the collector has bound the
    // new scope.
    val hasCurrentScope: Boolean
        get() = boundScope != null && boundScope == currentScope()

    val accessVerified: Boolean
        get() = hasCurrentScope && fencedScope != boundScope

    // Rebinding invalidates every request number and cancels all jobs, so results already in
    // flight for the old scope are discarded. It also resets the browser to its newest page. With
    // a null scope, each view is cleared to a null babyId.
    internal fun bind(scope: VaccinePlanScope?) {
        if (boundScope == scope) return
        boundScope = scope
        fencedScope = null
        historyRequest++
        planRequest++
        browserRequest++
        historyJob?.cancel()
        planJob?.cancel()
        browserJob?.cancel()
        browserCursors = listOf(null)
        browserIndex = 0
        mutableBrowser.value = GrowthBrowserUiState(babyId = scope?.babyId)
        mutableHistory.value = GrowthHistoryUiState(babyId = scope?.babyId)
        mutablePlans.value = VaccinePlansUiState(babyId = scope?.babyId)
    }

    fun loadHistory(more: Boolean = false) {
        val scope = currentScope() ?: return
        bind(scope)
        val state = mutableHistory.value.takeIf { it.babyId == scope.babyId } ?: GrowthHistoryUiState(babyId = scope.babyId)
        // With more set, nothing happens while a load is running or when the last snapshot was
        // complete.
        if (more && (state.loading || !state.hasMore)) return
        // Once a truncated snapshot is loaded, asking for more reloads the browser's current page
        // rather than extending the snapshot.
        if (more && state.hasMore && state.events.isNotEmpty()) return loadHistoryPage()
        historyRequest++
        val request = historyRequest
        historyJob?.cancel()
        mutableHistory.value = state.copy(loading = true, error = null)
        historyJob = coroutineScope.launch { runCatching {
            // A fenced scope first pulls fresh changes. If the scope is still live afterwards, the
            // fence is lifted; otherwise the load stops without touching state that now belongs to
            // another scope.
            if (fencedScope == scope) {
                records.refreshChanges()
                if (!isCurrent(scope)) return@launch
                fencedScope = null
            }
            val snapshot = records.loadGrowthSnapshot(scope.babyId)
            fun stillCurrent() = isCurrent(scope) && historyRequest == request
            if (stillCurrent()) {
                // A null snapshot keeps the old events and shows an error; hasMore mirrors whether
                // the server truncated the snapshot.
                mutableHistory.value =
                    if (snapshot == null) state.copy(
                        loading = false,
                        error = "成长记录暂时未能更新，请重试。"
                    ) else GrowthHistoryUiState(
                        babyId = scope.babyId,
                        events = snapshot.events,
                        loading = false,
                        hasMore = snapshot.truncated,
                        error = null,
                    )
            }
        }.onFailure {
            // runCatching also catches cancellation and Errors, so these are rethrown; only
            // ordinary exceptions become an error message.
            if (it is CancellationException || it !is Exception) throw it
            if (isCurrent(scope) && historyRequest == request) {
                mutableHistory.value = state.copy(loading = false, error = "成长记录暂时未能更新，请重试。")
            }
        } }
    }

    fun loadHistoryPage(direction: Int = 0) {
        val scope = currentScope() ?: return
        bind(scope)
        val state = mutableBrowser.value
        // Direction 0 reloads the current page. Moving older needs hasOlder, moving newer needs
        // hasNewer, and nothing starts while a page is loading.
        if (state.loading || direction > 0 && !state.hasOlder || direction < 0 && !state.hasNewer) return
        // The direction is clamped to one step and the index never goes below 0. For example,
        // browserIndex 2 with direction -5 targets 1.
        val targetIndex = (browserIndex + direction.coerceIn(-1, 1)).coerceAtLeast(0)
        // Paging older pushes the current page's last event as the next cursor. From index 0 with
        // cursors [null] and a page ending in e100, cursors become [null, e100] and the request
        // starts before e100.
        val cursors = if (direction > 0) (browserCursors.take(browserIndex + 1) + state.events.lastOrNull()) else browserCursors
        val before = cursors.getOrNull(targetIndex)
        browserRequest++
        val request = browserRequest
        mutableBrowser.value = state.copy(loading = true, error = null)
        browserJob = coroutineScope.launch { runCatching {
            if (fencedScope == scope) {
                records.refreshChanges()
                if (!isCurrent(scope)) return@launch
                fencedScope = null
            }
            val page = records.loadGrowthPage(scope.babyId, before, 100)
            fun stillCurrent() = isCurrent(scope) && request == browserRequest
            if (stillCurrent()) {
                if (page == null) mutableBrowser.value = state.copy(
                    loading = false,
                    error = "成长历史暂未加载，请重试。"
                ) else {
                    // Index and cursors are committed only when a page arrives, so a failed load
                    // leaves the navigation position unchanged.
                    browserIndex = targetIndex
                    browserCursors = cursors
                    mutableBrowser.value = GrowthBrowserUiState(
                        babyId = scope.babyId,
                        events = page.events,
                        loading = false,
                        hasOlder = page.truncated,
                        hasNewer = targetIndex > 0,
                    )
                }
            }
        }.onFailure {
            if (it is CancellationException || it !is Exception) throw it
            if (isCurrent(scope) && request == browserRequest) {
                mutableBrowser.value = state.copy(
                    loading = false,
                    error = "成长历史暂未加载，请重试。"
                )
            }
        } }
    }

    fun visibleEvents(state: CloudState): List<CloudEvent> {
        val snapshot = mutableHistory.value
        // Nothing is shown unless access is verified, the snapshot is for the selected baby and
        // the cloud state needs no verification.
        if (!accessVerified || snapshot.babyId != state.selectedBabyId ||
            state.requiresVerification
        ) return emptyList()
        val merged = snapshot.events.filter { it.babyId == snapshot.babyId }.associateBy { it.id }
            .toMutableMap()
        state.events.filter { it.babyId == snapshot.babyId && it.type in growthRecordTypes }
            .forEach { event ->
                val existing = merged[event.id]
                // Local growth events replace snapshot entries of equal or lower version. Events
                // missing from the snapshot compare against 0 and are added.
                if ((existing?.version ?: 0L) <= event.version) merged[event.id] = event
            }
        // A deletion removes an entry when its version is at least the entry's version.
        state.deletedEvents.forEach { deleted ->
            if (deleted.version >= (merged[deleted.id]?.version
                    ?: 0L)
            ) merged.remove(deleted.id)
        }
        if (state.offlineEligible) {
            // Only pending operations that are not blocked and not in CONFLICT or REJECTED apply,
            // in list order. A delete removes the event; any other kind shows its local copy.
            state.pendingOperations.filter { op ->
                op.local.babyId == snapshot.babyId && op.local.type in growthRecordTypes &&
                    !op.blockedByResolution && op.state !in
                    setOf(OfflineOperationState.CONFLICT, OfflineOperationState.REJECTED)
            }.forEach { op ->
                if (op.kind == "delete") merged.remove(op.eventId) else merged[op.eventId] = op.local
            }
        }
        return merged.values.sortedWith(EventThenByIdComparator(EventTimestampComparator()))
    }

    fun visibleBrowserEvents(state: CloudState): List<CloudEvent> {
        val snapshot = mutableBrowser.value
        if (!accessVerified || snapshot.babyId != state.selectedBabyId ||
            state.requiresVerification
        ) return emptyList()
        val merged = snapshot.events.associateBy { it.id }.toMutableMap()
        // Unlike the history view, the browser only refreshes events already on the loaded page
        // and never adds new ones.
        state.events.filter { merged.containsKey(it.id) }.forEach { event ->
            if (event.version >= (merged[event.id]?.version ?: 0L)) merged[event.id] = event
        }
        state.deletedEvents.forEach { deleted ->
            if (deleted.version >=
                (merged[deleted.id]?.version ?: Long.MAX_VALUE)
            ) merged.remove(deleted.id)
        }
        if (state.offlineEligible) {
            state.pendingOperations.filter {
                // The filter runs against the page before any operation is applied, so ids removed
                // by an earlier delete still receive later operations.
                it.eventId in merged && !it.blockedByResolution && it.state !in setOf(OfflineOperationState.CONFLICT, OfflineOperationState.REJECTED)
            }.forEach { if (it.kind == "delete") merged.remove(it.eventId) else merged[it.eventId] = it.local }
        }
        return merged.values.sortedWith(BrowserEventThenByIdComparator(BrowserEventTimestampComparator()))
    }

    fun loadPlans() {
        val scope = currentScope() ?: return
        bind(scope)
        // A plan load or action already marked loading blocks a new load.
        if (mutablePlans.value.loading) return
        planRequest++
        val request = planRequest
        planJob?.cancel()
        mutablePlans.value = mutablePlans.value.copy(babyId = scope.babyId, loading = true, error = null)
        planJob = coroutineScope.launch {
            try {
                if (fencedScope == scope) {
                    records.refreshChanges()
                    if (!isCurrent(scope)) return@launch
                    fencedScope = null
                }
                val snapshot = planRepository.load(scope)
                if (!isCurrent(scope) || request != planRequest) return@launch
                // Plans that vanished from the server lose their reminders.
                val removed = mutablePlans.value.plans.map { it.id }.toSet() - snapshot.plans.map { it.id }.toSet()
                records.rememberVaccinePlans(scope.identity, scope.babyId, scope.selectionVersion, snapshot.plans.map { it.raw })
                for (id in removed) {
                    // Scope is rechecked before each cancellation because cancelPlanReminder
                    // suspends and the user may switch meanwhile.
                    if (isCurrent(scope)) cancelPlanReminder(id)
                }
                if (isCurrent(scope)) {
                    mutablePlans.value = VaccinePlansUiState(babyId = scope.babyId, plans = snapshot.plans, role = snapshot.role)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (isCurrent(scope) && request == planRequest) {
                    // Access failures fence the scope instead of showing the plain retry error.
                    if (isAccessFailure(e)) {
                        fenceAndRevalidate(scope)
                    } else {
                        mutablePlans.value = mutablePlans.value.copy(loading = false, error = "接种安排暂时未能更新，请重试。")
                    }
                }
            }
        }
    }

    fun savePlan(draft: VaccinePlanDraft, original: VaccinePlan?, done: (VaccinePlan) -> Unit) {
        // The save action is handed this controller together with the callback that receives the
        // saved plan.
        planAction(FreeGrowthSavePlan(draft, original, this, done))
    }

    fun deletePlan(plan: VaccinePlan) {
        planAction { scope ->
            val deleted = planRepository.delete(scope, plan)
            // If the scope changed during the delete, the reminder and list are left alone. The
            // check is repeated after cancelPlanReminder because it suspends.
            if (!isCurrent(scope)) return@planAction
            cancelPlanReminder(plan.id)
            if (isCurrent(scope)) {
                mutablePlans.value = mutablePlans.value.copy(
                    plans = mutablePlans.value.plans.filter { it.id != plan.id },
                    deleted = deleted,
                )
            }
        }
    }

    fun restorePlan(plan: VaccinePlan) {
        planAction { scope ->
            val restored = planRepository.restore(scope, plan)
            if (isCurrent(scope)) {
                mutablePlans.value = mutablePlans.value.copy(
                    plans = mutablePlans.value.plans.filter { it.id != plan.id } + restored,
                    deleted = null,
                )
            }
        }
    }

    // Shared runner for save, delete and restore. It refuses to start while the plan state shows
    // loading, and it clears loading only if its request is still the newest for a live scope.
    private fun planAction(block: suspend (VaccinePlanScope) -> Unit) {
        val scope = currentScope() ?: return
        bind(scope)
        if (mutablePlans.value.loading) return
        planRequest++
        val request = planRequest
        mutablePlans.value = mutablePlans.value.copy(loading = true, error = null)
        planJob = coroutineScope.launch {
            try {
                block(scope)
                if (isCurrent(scope) && request == planRequest) {
                    mutablePlans.value = mutablePlans.value.copy(loading = false)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (isCurrent(scope) && request == planRequest) {
                    if (isAccessFailure(e)) {
                        fenceAndRevalidate(scope)
                    } else {
                        mutablePlans.value = mutablePlans.value.copy(loading = false, error = "接种安排暂时未能更新，请重试。")
                    }
                }
            }
        }
    }

    // Non-cloud exceptions give a null failure, which is not in the set, so they count as ordinary
    // errors.
    internal fun isAccessFailure(failure: Exception): Boolean =
        (failure as? CloudException)?.failure in
            setOf(CloudFailure.FORBIDDEN, CloudFailure.AUTH_REQUIRED, CloudFailure.SCOPE_RESET)

    // Leaves planRequest and planJob alone: both callers here run inside planJob, and cancelling
    // it would end this call at its next suspension. The fence stays until a later load refreshes
    // changes and finds the scope still live.
    internal suspend fun fenceAndRevalidate(scope: VaccinePlanScope) {
        if (!isCurrent(scope)) return
        fencedScope = scope
        historyRequest++
        browserRequest++
        historyJob?.cancel()
        browserJob?.cancel()
        mutableBrowser.value = GrowthBrowserUiState(babyId = scope.babyId, error = "访问权限需要重新核对，请更新后重试。")
        mutableHistory.value = GrowthHistoryUiState(babyId = scope.babyId, error = "访问权限需要重新核对，请更新后重试。")
        mutablePlans.value = VaccinePlansUiState(babyId = scope.babyId, error = "访问权限需要重新核对，请更新后重试。")
        // The refresh runs after the views show the error, so they are not left showing data for a
        // scope that was just refused.
        records.refreshChanges()
    }

    companion object {
        const val MAX_HISTORY = 2000
    }
}
