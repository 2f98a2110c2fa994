/*
 * Keeps family activity pages and event revision history tied to one audit scope: the signed-in
 * identity, the selected baby and the selection version. A collector started at construction
 * derives that scope from auth and record state and passes each change to bind, which clears both
 * views and invalidates in-flight work. loadActivity and loadRevisions capture the scope and a
 * fresh request number before launching. They publish results only if both still match on
 * completion, so replies from an old scope or a superseded call are dropped. Access failures also
 * ask the record repository to refresh its changes.
 */
package com.briteto.babylog.cloud.audit

import com.briteto.babylog.cloud.auth.AuthException
import com.briteto.babylog.cloud.auth.AuthRepository
import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.data.CloudRepository
import com.briteto.babylog.cloud.family.FamilyRole
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CloudException
import com.briteto.babylog.cloud.model.CloudFailure
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/** Loads paged family activity and per-event revision history for the currently selected baby. */
internal class AuditController(
    private val auth: AuthRepository,
    private val records: CloudRepository,
    private val coroutineScope: CoroutineScope,
) {
    /**
     * The repository receives isCurrent as a callback, so it can check whether a scope is still
     * the live one.
     */
    private val repository = AuditRepository(records.gateway, ::isCurrent)
    private val activityState = MutableStateFlow(ActivityUiState())
    val activity: StateFlow<ActivityUiState> = activityState.asStateFlow()
    private val revisionState = MutableStateFlow(RevisionUiState())
    val revisions: StateFlow<RevisionUiState> = revisionState.asStateFlow()
    /**
     * Each entry is the last row of the page before it, used as the start cursor for that page;
     * the null entry means the newest page.
     */
    private var cursors: List<FamilyActivity?> = listOf(null)
    private var page = 0
    private var bound: AuditScope? = null
    /**
     * These counters are bumped to invalidate any coroutine already running; a result is applied
     * only when its captured number is still the latest.
     */
    private var activityRequest = 0L
    private var revisionRequest = 0L
    private var activityJob: Job? = null
    private var revisionJob: Job? = null

    init {
        coroutineScope.launch {
            combine(auth.state, records.state) { _, _ -> current() }
                .distinctUntilChanged()
                .collect(::bind)
        }
    }

    private fun current(): AuditScope? {
        val session = auth.state.value as? AuthState.SignedIn ?: return null
        val record = records.state.value
        // An unverified record yields no scope, so bind clears both views.
        if (record.requiresVerification) {
            return null
        }
        val baby = record.selectedBabyId ?: return null
        return AuditScope(CloudIdentity(session.userId, session.generation, session.sessionId), baby, records.selectionVersion)
    }

    private fun isCurrent(scope: AuditScope): Boolean = current() == scope
    /**
     * This is false until the collector has bound the latest scope, even when a scope exists.
     */
    val hasCurrentScope: Boolean get() = bound != null && bound == current()
    val canViewActivity: Boolean get() = hasCurrentScope && FamilyRole.decode(records.state.value.role).canManageFamily

    /**
     * Re-binding the same scope is a no-op, which lets the load methods call this freely before
     * each request.
     */
    private fun bind(scope: AuditScope?) {
        if (scope == bound) {
            return
        }
        bound = scope
        activityRequest++
        revisionRequest++
        activityJob?.cancel()
        revisionJob?.cancel()
        cursors = listOf(null)
        page = 0
        activityState.value = ActivityUiState(babyId = scope?.babyId)
        revisionState.value = RevisionUiState(babyId = scope?.babyId)
    }

    fun loadActivity(direction: Int = 0) {
        val scope = current() ?: return
        bind(scope)
        if (!canViewActivity) {
            activityState.value = ActivityUiState(
                babyId = scope.babyId,
                error = "仅宝宝所有者或管理员可查看家庭活动记录。",
            )
            return
        }
        val snapshot = activityState.value
        // The hasOlder and hasNewer checks stop paging past either end, and an in-flight load
        // blocks a second one.
        if (snapshot.loading || direction > 0 && !snapshot.hasOlder || direction < 0 && !snapshot.hasNewer) {
            return
        }
        val nextPage = (page + direction.coerceIn(-1, 1)).coerceAtLeast(0)
        // Example: on page 0 with cursors [null], direction 1 gives nextCursors [null, last row]
        // and nextPage 1, which fetches after that row. Going back to page 0 reuses the null
        // cursor.
        val nextCursors = if (direction > 0) cursors.take(page + 1) + listOf(snapshot.rows.lastOrNull()) else cursors
        val request = ++activityRequest
        // Existing rows stay visible while loading.
        activityState.value = snapshot.copy(loading = true, error = null)
        activityJob = coroutineScope.launch {
            try {
                val loaded = repository.activities(scope, nextCursors.getOrNull(nextPage))
                if (isCurrent(scope) && request == activityRequest) {
                    // Cursors and page advance only on success, so a failed request can be retried
                    // from the same position.
                    cursors = nextCursors
                    page = nextPage
                    activityState.value = ActivityUiState(
                        babyId = scope.babyId,
                        rows = loaded.rows,
                        hasOlder = loaded.hasOlder,
                        hasNewer = nextPage > 0,
                    )
                }
            } catch (failure: CancellationException) {
                // Cancellation is rethrown so a job cancelled by bind or by a newer request is not
                // shown as a load error.
                throw failure
            } catch (failure: Exception) {
                if (isCurrent(scope) && request == activityRequest) {
                    val denied = failure.accessFailure()
                    activityState.value = if (denied) {
                        ActivityUiState(babyId = scope.babyId, error = "访问权限已变化，请更新家庭资料后重试。")
                    } else {
                        // A transient failure keeps the previous rows and paging flags. An access
                        // failure replaces the whole state, dropping the rows.
                        snapshot.copy(loading = false, error = "家庭活动暂未加载，请重试。")
                    }
                    if (denied) {
                        records.refreshChanges()
                    }
                }
            }
        }
    }

    fun loadRevisions(event: CloudEvent) {
        val scope = current() ?: return
        bind(scope)
        // An event from another baby is ignored and leaves the revision view unchanged.
        if (event.babyId != scope.babyId) {
            return
        }
        revisionJob?.cancel()
        val request = ++revisionRequest
        revisionState.value = RevisionUiState(babyId = scope.babyId, eventId = event.id, loading = true)
        revisionJob = coroutineScope.launch {
            try {
                val loaded = repository.revisions(scope, event.id)
                if (isCurrent(scope) && request == revisionRequest) {
                    revisionState.value = RevisionUiState(babyId = scope.babyId, eventId = event.id, rows = loaded)
                }
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                if (isCurrent(scope) && request == revisionRequest) {
                    revisionState.value = RevisionUiState(babyId = scope.babyId, eventId = event.id, error = "修改历史暂未加载，请重试。")
                    if (failure.accessFailure()) {
                        records.refreshChanges()
                    }
                }
            }
        }
    }

    fun clearRevisions() {
        // The counter bump means a job that completes despite cancellation still cannot overwrite
        // the cleared state.
        revisionRequest++
        revisionJob?.cancel()
        revisionState.value = RevisionUiState(babyId = bound?.babyId)
    }

    /**
     * True for any AuthException, or for a CloudException whose failure is FORBIDDEN,
     * AUTH_REQUIRED or SCOPE_RESET.
     */
    private fun Exception.accessFailure(): Boolean = this is AuthException || this is CloudException &&
        failure in setOf(CloudFailure.FORBIDDEN, CloudFailure.AUTH_REQUIRED, CloudFailure.SCOPE_RESET)
}
