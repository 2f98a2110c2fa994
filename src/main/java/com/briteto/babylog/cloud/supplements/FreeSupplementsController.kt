/*
 * Keeps the supplement screen state for one selected baby and drives it from the cloud session. A
 * collector started at construction recomputes the scope from gateway identities and session
 * state, and calls bind, which resets state and cancels running work whenever the scope changes.
 * load reads plan metadata through SupplementRepository and the medication events for the current
 * local day. save, end, toggle and undo all go through mutate, which runs one operation at a time
 * and reloads after success. Each asynchronous step rechecks isCurrent, so results for an outdated
 * scope are dropped, and fail maps errors to user messages.
 */
package com.briteto.babylog.cloud.supplements

import com.briteto.babylog.cloud.data.CloudRepository
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CloudException
import com.briteto.babylog.cloud.model.CloudFailure
import com.briteto.babylog.cloud.model.CloudRejectionCode
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.offline.OfflineOperationState
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * By default, reminders read as an empty setting and reminder writes do nothing. The clock
 * defaults to the system UTC clock, and the request store is held in memory.
 */
class FreeSupplementsController internal constructor(
    internal val records: CloudRepository,
    private val coroutineScope: CoroutineScope,
    private val environment: String,
    private val readReminder: (SupplementScope, String) -> SupplementReminderSetting? = { _, _ ->
        SupplementReminderSetting()
    },
    private val writeReminder: suspend (
        SupplementScope,
        String,
        SupplementReminderSetting?,
    ) -> Unit = { _, _, _ -> },
    internal val remindersChanged: suspend () -> Unit = {},
    private val clock: Clock = Clock.systemUTC(),
    private val requestStore: SupplementRequestStore = MemorySupplementRequestStore(),
) {
    // Most updates copy this state. bind replaces it, and so does fail on a permission failure, so
    // both drop any loaded metadata and events.
    internal val mutableState = MutableStateFlow(SupplementsUiState())
    val state: StateFlow<SupplementsUiState> = mutableState.asStateFlow()
    // The repository gets isCurrent so it can check itself whether a scope is stale.
    private val repository = SupplementRepository(records.gateway, ::isCurrent, clock, requestStore)
    // Keeps the generated event id and draft for each plan id until a create succeeds. A toggle
    // retried after a failed create therefore sends the same id and draft instead of a new record;
    // bind clears the map.
    private val eventIds = mutableMapOf<String, Pair<String, CoreEventDraft>>()
    private var bound: SupplementScope? = null
    private var loadJob: Job? = null
    private var mutationJob: Job? = null
    // Incremented by bind and by each loadScope. A load applies its result only while its captured
    // value still matches, so an older load that finishes late is ignored.
    private var loadVersion = 0L
    // The local day and zone that the loaded today list belongs to. They stay null until a load
    // completes and are reset on bind.
    private var loadedDate: LocalDate? = null
    private var loadedZone: ZoneId? = null

    init {
        coroutineScope.launch {
            // Both flows only trigger a recomputation. distinctUntilChanged, together with the
            // equality check in bind, means state is reset only when the scope value actually
            // changes.
            combine(records.gateway.identities, records.state) { _, _ -> currentScope() }
                .distinctUntilChanged()
                .collect { bind(it) }
        }
    }

    // Returns null when there is no identity or selected baby, when babies are not loaded, when
    // verification is required, or when the selected baby is missing from the list. Because
    // records.selectionVersion is part of the scope, a change in it counts as a new scope.
    internal fun currentScope(): SupplementScope? {
        val identity = records.gateway.identity() ?: return null
        val session = records.state.value
        return SupplementScope(environment, identity, session.selectedBabyId ?: return null, records.selectionVersion)
            .takeIf { session.babiesLoaded && !session.requiresVerification && session.babies.any { it.id == session.selectedBabyId } }
    }

    internal fun isCurrent(scope: SupplementScope) = scope == currentScope()

    internal fun bind(scope: SupplementScope?) {
        // Rebinding the same scope keeps loaded data and running jobs.
        if (scope == bound) return
        val old = bound
        // If the old scope's user or session differs from the current identity, every stored
        // request for the old account is cleared. With the same identity and no new scope, only
        // the old scope's requests are cleared; moving to another scope under the same identity
        // keeps them.
        if (old != null) {
            val current = records.gateway.identity()
            // Failures while clearing stored requests are ignored.
            try {
                if (current?.userId != old.identity.userId || current?.sessionId != old.identity.sessionId) requestStore.clearAccount(old)
                else if (scope == null) requestStore.clear(old)
            } catch (e: Exception) {
            }
        }
        bound = scope
        // Bumping the version and cancelling both jobs stops in-flight work for the old scope from
        // writing into the new state.
        loadVersion += 1
        loadJob?.cancel()
        mutationJob?.cancel()
        eventIds.clear()
        loadedDate = null
        loadedZone = null
        mutableState.value = SupplementsUiState(scope = scope)
    }

    val hasCurrentScope: Boolean get() {
        val scope = bound ?: return false
        return scope == currentScope()
    }

    // Falls back to a default setting when there is no scope, when the plan belongs to another
    // baby, or when readReminder returns null.
    fun reminder(plan: SupplementPlan): SupplementReminderSetting {
        val scope = currentScope()?.takeIf { it.babyId == plan.babyId } ?: return SupplementReminderSetting()
        return readReminder(scope, plan.id) ?: SupplementReminderSetting()
    }

    fun clearError() {
        mutableState.value = mutableState.value.copy(error = null)
    }

    // Ignored once the scope is no longer current. Permission failures replace the whole state
    // with only the scope and a message. Other errors keep the loaded data and clear the loading,
    // busy and pending flags.
    internal fun fail(
        scope: SupplementScope,
        error: Exception,
        planOperation: SupplementPlanOperation? = null,
    ) {
        if (!isCurrent(scope)) return
        val failure = (error as? CloudException)?.failure
        if (failure in setOf(
                CloudFailure.FORBIDDEN,
                CloudFailure.AUTH_REQUIRED,
                CloudFailure.SCOPE_RESET,
            )
        ) {
            mutableState.value = SupplementsUiState(
                scope = scope,
                error = "当前访问权限已变化，请更新后重试。",
            )
            return
        }
        // A clock-range message takes precedence. The conflict text differs when a plan operation
        // failed, and an IllegalArgumentException shows its own message.
        val rangeMessage = clockRangeError(error as? CloudException, planOperation)
        val message = rangeMessage ?: when (failure) {
            CloudFailure.CONFLICT -> if (planOperation == null) "计划或记录已经变化，请更新后核对。" else "日常计划已经变化。请先关闭编辑并更新日常计划，再重新打开后核对。"
            CloudFailure.CAPACITY -> "项目较多，当前无法确认完整清单。请通过时间轴核对记录。"
            else -> (error as? IllegalArgumentException)?.message ?: "暂时未能确认更改，请更新后重试。"
        }
        mutableState.value = mutableState.value.copy(
            loading = false,
            busy = false,
            error = message,
            pendingIds = emptySet(),
        )
    }

    // Applies only to a MEDICATION_RANGE rejection. ADJUST gets a message about the effective
    // time, while CREATE and END get a message about the device clock. With no operation it
    // returns null, so the generic mapping applies.
    private fun clockRangeError(
        error: CloudException?,
        operation: SupplementPlanOperation?,
    ): String? {
        if (error?.rejectionCode != CloudRejectionCode.MEDICATION_RANGE) return null
        return when (operation) {
            SupplementPlanOperation.ADJUST -> "生效时间需要晚于当前安排的开始时间，且不能晚于现在。请调整后重试。"
            SupplementPlanOperation.CREATE, SupplementPlanOperation.END -> "手机时间可能不准确，请在系统设置中开启自动设置时间后重试。"
            null -> null
        }
    }

    fun load() =
        currentScope()?.let(::loadScope) ?: Unit

    // True only while the bound scope is current and matches the state's scope, the last snapshot
    // was not truncated, and the loaded day and zone match now. A list loaded just before local
    // midnight stops counting as complete just after it.
    fun todayIsComplete(
        now: Instant = clock.instant(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): Boolean = hasCurrentScope &&
        mutableState.value.scope == currentScope() &&
        mutableState.value.todayComplete &&
        loadedDate == now.atZone(zone).toLocalDate() &&
        loadedZone == zone

    // Reloads only when the expected scope is still the state's scope and the local day or zone
    // has moved on since the last load.
    fun refreshTodayIfNeeded(
        expected: SupplementScope,
        now: Instant = clock.instant(),
        zone: ZoneId = ZoneId.systemDefault(),
    ) {
        if (
            isCurrent(expected) &&
            mutableState.value.scope == expected &&
            (loadedDate != now.atZone(zone).toLocalDate() || loadedZone != zone)
        ) {
            loadScope(expected)
        }
    }

    // Loads requested during a load or mutation are dropped, not queued. mutate calls this itself
    // after clearing busy.
    private fun loadScope(captured: SupplementScope) {
        if (!isCurrent(captured)) return
        bind(captured)
        if (mutableState.value.loading || mutableState.value.busy) return
        // Captured so that results from this launch can later be compared against newer loads or
        // rebinds.
        val version = ++loadVersion
        mutableState.value = mutableState.value.copy(loading = true, error = null)
        loadJob?.cancel()
        loadJob = coroutineScope.launch {
            try {
                var rejection: SupplementRecoveryRejection? = null
                // The repository reports an earlier plan change that was rejected during recovery;
                // it is kept here so the error can be shown once loading succeeds.
                val metadata = loadMetadata(captured) { rejection = it }
                val zone = ZoneId.systemDefault()
                val day = clock.instant().atZone(zone).toLocalDate()
                // The window runs from local midnight of the day to the next local midnight. A
                // null snapshot is reported as a network failure.
                val snapshot = records.loadMedicationTodaySnapshot(
                    captured.babyId,
                    day.atStartOfDay(zone).toInstant(),
                    day.plusDays(1).atStartOfDay(zone).toInstant(),
                ) ?: throw CloudException(CloudFailure.NETWORK)
                // Drops the result if the scope changed or a newer load or bind happened
                // meanwhile.
                if (!isCurrent(captured) || version != loadVersion) return@launch
                val currentZone = ZoneId.systemDefault()
                if (zone != currentZone || day != clock.instant().atZone(currentZone).toLocalDate()) {
                    // The day or zone changed while loading; reload for the new day.
                    mutableState.value = mutableState.value.copy(todayComplete = false, loading = false)
                    loadScope(captured)
                    return@launch
                }
                loadedDate = day
                loadedZone = zone
                val rejected = rejection
                // Message precedence is a clock-range rejection, then a conflict rejection, then
                // any other rejection, then a truncated day, otherwise none.
                val rejectedMessage = rejected?.let { clockRangeError(it.error, it.operation) }
                mutableState.value = mutableState.value.copy(
                    metadata = metadata,
                    today = snapshot.events,
                    todayComplete = !snapshot.truncated,
                    loading = false,
                    error = rejectedMessage ?: when {
                        rejected?.error?.failure == CloudFailure.CONFLICT -> "之前的计划更改未能保存，已更新当前资料。请重新打开计划后核对。"
                        rejected != null -> "之前的计划更改被拒绝，已更新当前资料。请重新打开计划后检查填写内容。"
                        snapshot.truncated -> "今日记录较多，清单尚未完整加载，请通过时间轴核对。"
                        else -> null
                    },
                )
            } catch (error: CancellationException) { throw error } catch (error: Exception) { if (version == loadVersion) fail(captured, error) }
        }
    }

    // Returns an empty list when the scope is stale, when the loaded day or zone is not today's,
    // or while verification is required.
    fun visibleToday(): List<CloudEvent> {
        val scope = currentScope() ?: return emptyList()
        val state = mutableState.value
        val zone = ZoneId.systemDefault()
        val day = clock.instant().atZone(zone).toLocalDate()
        if (state.scope != scope || loadedDate != day || loadedZone != zone || records.state.value.requiresVerification) return emptyList()
        // Merge the loaded day with newer session events, deletions and pending offline writes.
        val merged = state.today.associateBy { it.id }.toMutableMap()
        val session = records.state.value
        for (event in session.events.filter { it.type == "medication" }) {
            // A missing loaded event counts as version 0, and a session event with an equal or
            // higher version replaces the loaded one.
            if ((merged[event.id]?.version ?: 0L) <= event.version) merged[event.id] = event
        }
        for (event in session.deletedEvents) {
            // A deletion removes an event whose version is no newer than its own: a loaded version
            // 3 is removed by a version 3 deletion but kept against version 2.
            if (event.version >= (merged[event.id]?.version ?: 0L)) merged.remove(event.id)
        }
        // Pending offline writes count only when the session is offline-eligible. Blocked,
        // conflicted or rejected ones are skipped; a delete removes the event and any other kind
        // shows its local copy.
        if (session.offlineEligible) {
            val active = session.pendingOperations.filter {
                !it.blockedByResolution &&
                    it.state !in setOf(OfflineOperationState.CONFLICT, OfflineOperationState.REJECTED)
            }
            for (summary in active) {
                if (summary.local.type != "medication") continue
                if (summary.kind == "delete") {
                    merged.remove(summary.eventId)
                } else {
                    merged[summary.eventId] = summary.local
                }
            }
        }
        // The final filter keeps only this baby's supplement events for the day.
        return todaySupplementEvents(merged.values.toList(), scope.babyId, day, zone)
    }

    fun canDelete(event: CloudEvent): Boolean {
        val scope = currentScope() ?: return false
        val session = records.state.value
        // Owners and admins may delete any editable event, while caregivers may delete only events
        // they recorded. An event with a blocked, conflicted or rejected pending operation cannot
        // be deleted.
        return event.babyId == scope.babyId && session.canWrite && event.editable &&
            (
                session.role in setOf("owner", "admin") ||
                    session.role == "caregiver" && text(event.raw, "recorded_by_user_id") == scope.identity.userId
                ) &&
            session.pendingOperations.none {
                it.eventId == event.id && (
                    it.blockedByResolution ||
                        it.state in setOf(OfflineOperationState.CONFLICT, OfflineOperationState.REJECTED)
                    )
            }
    }

    fun save(original: SupplementPlan?, draft: SupplementDraft, onSaved: () -> Unit = {}) {
        mutate(
            planOperation = if (original == null) {
                SupplementPlanOperation.CREATE
            } else {
                SupplementPlanOperation.ADJUST
            },
        ) { scope ->
            repository.save(scope, original, draft)
            if (!isCurrent(scope)) return@mutate
            // The reminder is written here only when no stored request exists for the scope.
            if (requestStore.read(scope) == null) {
                writeReminder(scope, draft.id, draft.reminder)
            }
            if (!isCurrent(scope)) return@mutate
            // Every await is followed by a scope check, so a stale save never writes into another
            // baby's state.
            val metadata = loadMetadata(scope)
            if (!isCurrent(scope)) return@mutate
            mutableState.value = mutableState.value.copy(metadata = metadata)
            remindersChanged()
            if (isCurrent(scope)) {
                onSaved()
            }
        }
    }

    fun end(plan: SupplementPlan) = mutate(
        planOperation = SupplementPlanOperation.END,
    ) { scope ->
        repository.end(scope, plan, clock.instant(), ZoneId.systemDefault())
        if (!isCurrent(scope)) return@mutate
        val metadata = loadMetadata(scope)
        if (!isCurrent(scope)) return@mutate
        mutableState.value = mutableState.value.copy(metadata = metadata)
        remindersChanged()
    }

    // The callback applies a pending reminder intent during recovery. It throws SCOPE_RESET if the
    // scope is stale, skips the intent if it no longer matches the stored pending reminder, and
    // otherwise writes it and checks the scope again.
    private suspend fun loadMetadata(
        scope: SupplementScope,
        onRecoveryRejected: (SupplementRecoveryRejection) -> Unit = {},
    ): SupplementMetadata =
        repository.load(
            scope,
            onRecoveryRejected,
            { intent ->
                if (!isCurrent(scope)) throw CloudException(CloudFailure.SCOPE_RESET)
                if (requestStore.readPending(scope)?.reminder != intent) return@load
                writeReminder(scope, intent.planId, intent.setting)
                if (!isCurrent(scope)) {
                    throw CloudException(CloudFailure.SCOPE_RESET)
                }
            },
        )

    fun toggle(plan: SupplementPlan) {
        val metadata = mutableState.value.metadata ?: return
        // An incomplete or outdated day list triggers a reload instead of a toggle, so a toggle
        // never acts on a partial list.
        if (
            !mutableState.value.todayComplete ||
            loadedDate != clock.instant().atZone(ZoneId.systemDefault()).toLocalDate() ||
            loadedZone != ZoneId.systemDefault()
        ) {
            load()
            return
        }
        // Only plans that are current and due on the loaded day can be toggled.
        if (plan !in metadata.current || !plan.due(loadedDate!!, ZoneId.systemDefault())) return
        // If a visible event today is already tied to this plan, toggling deletes the latest one;
        // otherwise it creates a new record.
        val delete = visibleToday().lastOrNull {
            supplementAssociation(it, metadata, clock.instant()) == plan.id
        }
        // A tied event that this user cannot delete blocks the toggle entirely rather than adding
        // a second record.
        if (delete != null && !canDelete(delete)) return
        mutate(pendingIds = setOf(plan.id)) { scope ->
            if (!records.state.value.canWrite) throw CloudException(CloudFailure.FORBIDDEN)
            if (delete != null) {
                // The session's error is rethrown if present, otherwise a network failure.
                if (!records.deleteExact(delete)) throw records.state.value.error?.let(::CloudException) ?: CloudException(CloudFailure.NETWORK)
                if (!isCurrent(scope)) return@mutate
                mutableState.value = mutableState.value.copy(undo = SupplementUndo(delete.id, false))
            } else {
                val (id, entry) = eventIds.getOrPut(plan.id) { UUID.randomUUID().toString() to plan.recordDraft(clock.instant()) }
                if (!records.create(entry, id)) throw records.state.value.error?.let(::CloudException) ?: CloudException(CloudFailure.NETWORK)
                if (!isCurrent(scope)) return@mutate
                // The cached id is dropped only after a successful create in a still-current
                // scope.
                eventIds.remove(plan.id)
                mutableState.value = mutableState.value.copy(undo = SupplementUndo(id, true))
            }
            remindersChanged()
        }
    }

    // Does nothing without a pending undo. A created record is undone through restoreCreate and a
    // deleted one through records.undo; the undo entry is cleared only on success.
    fun undo() = mutableState.value.undo?.let { undo ->
        mutate { scope ->
            if (undo.wasCreated) {
                if (!records.restoreCreate(undo.eventId)) {
                    throw records.state.value.error?.let(::CloudException) ?: CloudException(CloudFailure.NETWORK)
                }
            } else {
                if (!records.undo(undo.eventId)) {
                    throw records.state.value.error?.let(::CloudException) ?: CloudException(CloudFailure.NETWORK)
                }
            }
            if (!isCurrent(scope)) return@mutate
            mutableState.value = mutableState.value.copy(undo = null)
            remindersChanged()
        }
    } ?: Unit

    private fun mutate(
        pendingIds: Set<String> = emptySet(),
        planOperation: SupplementPlanOperation? = null,
        block: suspend (SupplementScope) -> Unit,
    ) {
        // Requires a current scope and returns silently while a load or another mutation is
        // running.
        val scope = currentScope() ?: return
        bind(scope)
        if (mutableState.value.busy || mutableState.value.loading) return
        mutableState.value = mutableState.value.copy(busy = true, error = null, pendingIds = pendingIds)
        mutationJob = coroutineScope.launch {
            try {
                block(scope)
                if (!isCurrent(scope)) return@launch
                // busy must be cleared before loadScope, which returns early while busy is set.
                mutableState.value = mutableState.value.copy(busy = false, pendingIds = emptySet())
                loadScope(scope)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The plan operation is passed so that fail can choose operation-specific
                // messages.
                fail(scope, error, planOperation)
            }
        }
    }
}
