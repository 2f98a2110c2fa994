/*
 * Schedules, delivers and cancels local reminder notifications scoped to a signed-in account,
 * session and set of bound babies. ReminderCoordinator keeps entries and supplement preferences in
 * a ReminderStore, runs one unique WorkManager job per entry, and publishes a RemindersState flow.
 * Mutations go through action or criticalAction, which hold one mutex on the IO dispatcher;
 * members named Locked expect that lock, after initializeLocked. deliver re-checks the session,
 * asks the cloud API whether the baby and plan are still accessible and current, then posts or
 * removes. Top-level helpers check scopes, gate vaccine replies and compute supplement times.
 */
package com.briteto.babylog.reminders

import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.network.HttpReply
import com.briteto.babylog.cloud.supplements.SupplementPlan
import com.briteto.babylog.cloud.supplements.SupplementReminderSetting
import com.briteto.babylog.cloud.supplements.hasSupplementPlanLink
import com.briteto.babylog.cloud.supplements.linkedSupplementPlanId
import com.briteto.babylog.cloud.supplements.nextReminder
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.work.BackoffPolicy
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.briteto.babylog.cloud.auth.AuthException
import com.briteto.babylog.cloud.auth.AuthFailure
import com.briteto.babylog.cloud.auth.AuthRepository
import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.network.HttpCall
import com.briteto.babylog.cloud.supplements.SupplementScope
import com.briteto.babylog.cloud.supplements.todaySupplementEvents
import java.time.Duration
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Single-baby form: wraps selectedBabyId into a set of zero or one ids and delegates to the set
 * overload.
 */
fun reminderScheduleScopeMatches(
    kind: ReminderKind,
    selectedBabyId: String?,
    currentIdentity: CloudIdentity?,
    expectedBabyId: String? = null,
    expectedIdentity: CloudIdentity? = null,
): Boolean = reminderScheduleScopeMatches(
    kind = kind,
    activeBabyIds = setOfNotNull(selectedBabyId),
    currentIdentity = currentIdentity,
    expectedBabyId = expectedBabyId,
    expectedIdentity = expectedIdentity,
)

/**
 * Vaccine and supplement reminders need both an expected baby and an expected identity. Any
 * reminder needs at least one active baby. A given expected baby must be active, and a given
 * identity must equal the current one. Example: VACCINE with expectedBabyId null is false even
 * with babies active; another kind with no expectations and one active baby is true.
 */
fun reminderScheduleScopeMatches(
    kind: ReminderKind,
    activeBabyIds: Set<String>,
    currentIdentity: CloudIdentity?,
    expectedBabyId: String? = null,
    expectedIdentity: CloudIdentity? = null,
): Boolean {
    if (kind in setOf(ReminderKind.VACCINE, ReminderKind.SUPPLEMENT) && (expectedBabyId == null || expectedIdentity == null)) return false
    if (activeBabyIds.isEmpty()) return false
    if (expectedBabyId != null && expectedBabyId !in activeBabyIds) return false
    if (expectedIdentity != null && expectedIdentity != currentIdentity) return false
    return true
}

/**
 * Judges a planned-vaccine reply for a vaccine entry. RETRY covers any doubt: wrong kind, missing
 * id or revision, non-2xx status, an oversized body, unparsable JSON, several rows, mismatched ids
 * or a missing deleted_at. STALE means no row, a deleted row or a changed updated_at. ALLOWED
 * needs one live row whose updated_at equals the stored revision.
 */
internal fun vaccineReminderGate(entry: ReminderEntry, response: HttpReply): VaccineReminderGate {
    // Reads a required string field of the returned row.
    fun JsonObject.text(key: String): String {
        val primitive = this[key] as? JsonPrimitive ?: error("invalid_reminder_projection")
        require(primitive.isString)
        return primitive.content
    }

    if (entry.kind != ReminderKind.VACCINE || entry.resourceId == null || entry.resourceRevision == null) {
        return VaccineReminderGate.RETRY
    }
    // 4 * 1024 * 1024 = 4,194,304 bytes of UTF-8; a larger body is not parsed.
    if (response.status !in 200..299 || response.body.toByteArray().size > 4 * 1024 * 1024) {
        return VaccineReminderGate.RETRY
    }
    return try {
        val rows = Json.parseToJsonElement(response.body) as? JsonArray ?: return VaccineReminderGate.RETRY
        if (rows.isEmpty()) return VaccineReminderGate.STALE
        if (rows.size != 1) return VaccineReminderGate.RETRY
        val row = rows.single() as? JsonObject ?: return VaccineReminderGate.RETRY
        // UUID.toString yields lower-case canonical text, so the stored ids must be in that form
        // to match; malformed ids throw and end as RETRY.
        if (
            UUID.fromString(row.text("id")).toString() != entry.resourceId ||
            UUID.fromString(row.text("baby_id")).toString() != entry.babyId
        ) {
            return VaccineReminderGate.RETRY
        }
        // Parsed before the deletion check, so a malformed updated_at gives RETRY even for a
        // deleted row.
        val live = parseCloudInstant(row.text("updated_at"))
        when {
            // An absent deleted_at key differs from an explicit JSON null and counts as an
            // incomplete row.
            row["deleted_at"] == null -> VaccineReminderGate.RETRY
            row["deleted_at"] != JsonNull -> {
                // Parsed only to validate the timestamp; bad text throws and becomes RETRY.
                parseCloudInstant(row.text("deleted_at"))
                VaccineReminderGate.STALE
            }
            // Instants are compared, not strings, so the same moment written differently counts as
            // unchanged.
            live != parseCloudInstant(entry.resourceRevision) -> VaccineReminderGate.STALE
            else -> VaccineReminderGate.ALLOWED
        }
    } catch (_: Exception) {
        VaccineReminderGate.RETRY
    }
}

/**
 * Delegates to nextReminder with hasLiveLink true if any event links to this plan by id. An event
 * without a plan link also counts when its name equals the plan name, ignoring case and
 * surrounding spaces, and association_declined is not true. Example: plan "Vitamin D" matches an
 * unlinked event named " vitamin d " unless that event declined association.
 */
fun nextSupplementReminder(
    plan: SupplementPlan,
    setting: SupplementReminderSetting,
    events: List<CloudEvent>,
    now: Instant,
    zone: ZoneId,
): Instant? = nextReminder(
    plan = plan,
    setting = setting,
    now = now,
    zone = zone,
    hasLiveLink = events.any { event ->
        if (event.data.hasSupplementPlanLink) return@any linkedSupplementPlanId(event.data) == plan.id
        (event.data.text("name").orEmpty().trim().equals(plan.name.trim(), ignoreCase = true)) &&
            (event.data["association_declined"] as? JsonPrimitive)?.booleanOrNull != true
    },
)

/**
 * Holds reminder state for one environment. The var fields form the in-memory baby binding: the
 * active ids, the primary id, the account and session hashes the binding was made under, and
 * per-baby selection versions.
 */
class ReminderCoordinator internal constructor(
    context: Context,
    private val environment: String,
    internal val auth: AuthRepository,
    private val enabled: Boolean,
    internal val cloudAllowed: () -> Boolean,
) {
    private val appContext = context.applicationContext
    // initializeLocked deletes a reminders_ preferences file for a previously active environment
    // hash.
    internal val store = ReminderStore(appContext, environment)
    private val work = WorkManager.getInstance(appContext)
    // The assertion makes construction throw if no NotificationManager is returned.
    private val notifications = appContext.getSystemService(NotificationManager::class.java)!!
    private val lock = Mutex()
    // Once set it never resets, so start launches the auth collection at most once per
    // coordinator.
    private val started = AtomicBoolean(false)
    // Read and set by initializeLocked, which callers run under the lock.
    private var initialized = false
    private var activeBabyIds: Set<String> = emptySet()
    private var primaryBabyId: String? = null
    private var babyAccountHash: String? = null
    private var babySessionHash: String? = null
    // Maps a canonical baby id to the selection version given at binding; a baby without an entry
    // accepts any version in supplementScopeMatches.
    private var babySelectionVersions: Map<String, Long> = emptyMap()
    // Seeded with the current permission so collectors see it before the first publish.
    private val mutable = MutableStateFlow(
        RemindersState(permissionGranted = permissionGranted()),
    )
    val state: StateFlow<RemindersState> = mutable.asStateFlow()

    // Returns at once when reminders are disabled, cloud use is not allowed, or start already ran.
    // Otherwise it restores the session and then collects auth state in the given scope; a
    // StateFlow collection does not complete on its own.
    fun start(scope: CoroutineScope) {
        if (!enabled || !cloudAllowed() || !started.compareAndSet(false, true)) return
        scope.launch {
            try {
                if (enabled) auth.restore()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            }
            // Reconcile and republish the reminder state whenever the signed-in account changes.
            auth.state.collect(AuthStateCollector(this@ReminderCoordinator))
        }
    }

    // A selection version is passed on only when both id and version are given, keyed by the id's
    // canonical UUID text. A malformed id throws here, before action can catch it.
    suspend fun bindBaby(id: String?, expectedUserId: String? = null, expectedGeneration: Long? = null, expectedSelectionVersion: Long? = null) {
        bindBabies(setOfNotNull(id), id, expectedUserId, expectedGeneration, id?.let { value -> expectedSelectionVersion?.let { version -> mapOf(UUID.fromString(value).toString() to version) } }.orEmpty())
    }

    // Replaces the binding under the lock, or does nothing when the expected user or generation no
    // longer match. Ids are normalised to canonical UUID text, and the set is emptied when signed
    // out. A primary outside the set falls back to the set's first id; example: ids {A, B} with
    // primaryId C gives primary A. Hashes and versions are kept only while some baby is bound. A
    // malformed id throws inside action and becomes a published error message.
    suspend fun bindBabies(ids: Set<String>, primaryId: String? = ids.firstOrNull(), expectedUserId: String? = null, expectedGeneration: Long? = null, selectionVersions: Map<String, Long> = emptyMap()) = action {
        initializeLocked()
        val current = auth.state.value as? AuthState.SignedIn
        if ((expectedUserId != null && current?.userId != expectedUserId) ||
            (expectedGeneration != null && current?.generation != expectedGeneration)
        ) return@action
        val normalized = if (current == null) emptySet() else ids.map { UUID.fromString(it).toString() }.toSet()
        val normalizedPrimary = if (current == null || normalized.isEmpty()) null else primaryId?.let { UUID.fromString(it).toString() }?.takeIf(normalized::contains) ?: normalized.first()
        activeBabyIds = normalized
        primaryBabyId = normalizedPrimary
        babyAccountHash = current?.userId.takeIf { normalized.isNotEmpty() }?.let(::reminderHash)
        babySessionHash = current?.sessionId.takeIf { normalized.isNotEmpty() }?.let(::reminderHash)
        babySelectionVersions = if (normalized.isEmpty()) emptyMap() else selectionVersions.mapKeys { UUID.fromString(it.key).toString() }.filterKeys(normalized::contains)
        publishLocked()
    }

    // Once notifications are no longer permitted, every entry and its work is removed; otherwise
    // the entries are kept.
    suspend fun refreshPermission() = action {
        initializeLocked()
        if (!permissionGranted()) removeLocked(store.entries(), cancelWork = true)
        publishLocked()
    }

    // Reads one plan's preference without taking the lock, so it can run inside locked actions. It
    // returns the default setting in four cases: signed out, scope mismatch, no unique matching
    // row, or a failed read.
    internal fun supplementSetting(scope: SupplementScope, planId: String): SupplementReminderSetting {
        val current = auth.state.value as? AuthState.SignedIn ?: return SupplementReminderSetting()
        if (!supplementScopeMatches(scope, current)) return SupplementReminderSetting()
        return runCatching {
            store.supplementSettings().singleOrNull {
                it.accountHash == reminderHash(current.userId) &&
                        it.sessionHash == reminderHash(current.sessionId) &&
                        it.babyId == scope.babyId && it.planId == planId
            }?.let { SupplementReminderSetting(it.enabled, it.time) } ?: SupplementReminderSetting()
        }.getOrElse { SupplementReminderSetting() }
    }

    // Stores, replaces or, with null, deletes one plan's preference, then removes that plan's
    // pending entries for this session. Runs through criticalAction, so a changed scope,
    // non-canonical id or full store throws to the caller instead of becoming a message.
    internal suspend fun setSupplementSetting(scope: SupplementScope, planId: String, setting: SupplementReminderSetting?) = criticalAction {
        initializeLocked()
        val current = auth.state.value as? AuthState.SignedIn ?: error("scope_changed")
        check(supplementScopeMatches(scope, current) && bindingMatches(current) && scope.babyId in activeBabyIds)
        // Accepts only ids already in lower-case canonical UUID form, because preferences are
        // later matched by exact text.
        require(UUID.fromString(planId).toString() == planId)
        val account = reminderHash(current.userId)
        val session = reminderHash(current.sessionId)
        val settings = store.supplementSettings().filterNot {
            it.accountHash == account && it.sessionHash == session &&
                    it.babyId == scope.babyId && it.planId == planId
        }
        // Counted after removing this plan's old row, so replacing never hits the cap and at most
        // 3000 rows are stored.
        require(settings.size < 3000)
        store.saveSupplementSettings(
            if (setting == null) settings else settings + SupplementReminderPreference(
                account, session, scope.babyId, planId, setting.enabled, setting.time
            )
        )
        removeLocked(
            store.entries().filter {
                it.kind == ReminderKind.SUPPLEMENT && it.resourceId == planId &&
                        it.babyId == scope.babyId && matches(it, current)
            },
            cancelWork = true,
        )
        publishLocked()
    }

    // Rebuilds one baby's supplement entries for the current session. Existing ones are removed
    // and their work cancelled first. New ones are created only when the module is on,
    // notifications are permitted, reminders are enabled and cloud use is allowed: one per
    // non-deleted plan with a non-null next time. A scope mismatch returns quietly.
    internal suspend fun rescheduleSupplements(
        scope: SupplementScope,
        plans: List<SupplementPlan>,
        todayEvents: List<CloudEvent>,
        moduleEnabled: Boolean,
    ) = action {
        initializeLocked()
        val current = auth.state.value as? AuthState.SignedIn ?: return@action
        if (!supplementScopeMatches(scope, current) || !bindingMatches(current) || scope.babyId !in activeBabyIds) return@action
        // Checked before anything is removed; more than 1000 plans or a plan of another baby
        // throws into action's error handling.
        require(plans.size <= 1000 && plans.all { it.babyId == scope.babyId })
        removeLocked(
            store.entries().filter {
                it.kind == ReminderKind.SUPPLEMENT && it.babyId == scope.babyId && matches(it, current)
            },
            cancelWork = true,
        )
        if (moduleEnabled && permissionGranted() && enabled && cloudAllowed()) {
            val now = Instant.now()
            val zone = ZoneId.systemDefault()
            val today = todaySupplementEvents(
                todayEvents, scope.babyId, now.atZone(zone).toLocalDate(), zone
            )
            val entries = plans.filterNot(SupplementPlan::deleted).mapNotNull { plan ->
                val setting = supplementSetting(scope, plan.id)
                val next = nextSupplementReminder(plan, setting, today, now, zone) ?: return@mapNotNull null
                ReminderEntry(
                    id = UUID.randomUUID().toString(),
                    accountHash = reminderHash(current.userId),
                    sessionHash = reminderHash(current.sessionId),
                    babyId = scope.babyId,
                    kind = ReminderKind.SUPPLEMENT,
                    at = next,
                    resourceId = plan.id,
                    resourceRevision = requireNotNull(text(plan.raw, "updated_at")),
                )
            }
            // A plan without updated_at throws in the map above, so nothing from the batch is
            // saved; all new entries are saved before any is enqueued.
            store.save(store.entries() + entries)
            entries.forEach { enqueue(it) }
        }
        publishLocked()
    }

    // The environment and the identity must equal this coordinator's and the current session's.
    // The baby must be bound, and a recorded selection version must equal the scope's. Example:
    // recorded version 3 rejects a scope with version 2, while no recorded version accepts any.
    private fun supplementScopeMatches(scope: SupplementScope, current: AuthState.SignedIn): Boolean =
        scope.environment == environment && scope.identity == CloudIdentity(current.userId, current.generation, current.sessionId) &&
                scope.babyId in activeBabyIds && babySelectionVersions[scope.babyId]?.let { scope.selectionVersion == it } != false

    // Schedules one reminder, replacing any entry of the same kind and resource for that baby and
    // session. A failed precondition sets a message and returns with stored entries unchanged. The
    // checks run in this order: invalid resource, missing login or binding, scope mismatch,
    // missing permission, a time not in the future.
    suspend fun schedule(
        kind: ReminderKind,
        at: Instant,
        resourceId: String? = null,
        resourceRevision: String? = null,
        expectedBabyId: String? = null,
        expectedIdentity: CloudIdentity? = null,
    ) = action {
        initializeLocked()
        if (runCatching {
                validateReminderResource(kind, resourceId, resourceRevision)
            }.isFailure) {
            mutable.value = mutable.value.copy(message = "请从接种安排重新设置提醒")
            return@action
        }
        val current = auth.state.value as? AuthState.SignedIn
        // A malformed expected id becomes null. The primary baby is then used, and for vaccine and
        // supplement kinds the scope check fails.
        val normalizedExpectedBabyId = expectedBabyId?.let { runCatching { UUID.fromString(it).toString() }.getOrNull() }
        val babyId = normalizedExpectedBabyId ?: primaryBabyId
        if (!enabled || !cloudAllowed() || current == null || babyId == null || activeBabyIds.isEmpty() ||
            !bindingMatches(current)
        ) {
            mutable.value = mutable.value.copy(message = "请先登录并选择宝宝")
            return@action
        }
        if (!reminderScheduleScopeMatches(kind, activeBabyIds, CloudIdentity(current.userId, current.generation, current.sessionId), normalizedExpectedBabyId, expectedIdentity)) {
            mutable.value = mutable.value.copy(message = "宝宝或登录状态已变化，请重新设置提醒")
            return@action
        }
        if (!permissionGranted()) {
            mutable.value = mutable.value.copy(permissionGranted = false, message = "通知尚未开启，仍可正常记录")
            return@action
        }
        // A time equal to now counts as past.
        if (at <= Instant.now()) {
            mutable.value = mutable.value.copy(message = "请选择未来的提醒时间")
            return@action
        }
        val replaced = store.entries().filter {
            it.babyId == babyId && it.targets(kind, resourceId) && matches(it, current)
        }
        removeLocked(replaced, cancelWork = true)
        val entry = ReminderEntry(
            id = UUID.randomUUID().toString(),
            accountHash = reminderHash(current.userId),
            sessionHash = reminderHash(current.sessionId),
            babyId = babyId,
            kind = kind,
            at = at,
            resourceId = resourceId,
            resourceRevision = resourceRevision,
        )
        // If enqueueing throws, the new entry is removed again and the error reaches action; the
        // replaced entries stay removed.
        store.save(store.entries() + entry)
        try {
            enqueue(entry)
        } catch (error: Exception) {
            removeLocked(listOf(entry), cancelWork = true)
            throw error
        }
        publishLocked("提醒已设置")
    }

    // Cancels reminders of a kind, and of one resource if given, for the primary baby and current
    // session; it returns early when the binding does not match. For supplements it also turns the
    // matching preference off while keeping its time.
    suspend fun cancel(kind: ReminderKind, resourceId: String? = null) = action {
        initializeLocked()
        val current = auth.state.value as? AuthState.SignedIn
        if (!bindingMatches(current)) return@action
        val babyId = primaryBabyId ?: return@action
        if (kind == ReminderKind.SUPPLEMENT) {
            val account = current?.userId?.let(::reminderHash)
            val session = current?.sessionId?.let(::reminderHash)
            val settings = store.supplementSettings().map {
                if (
                    it.planId == resourceId &&
                    it.babyId == babyId &&
                    it.accountHash == account &&
                    it.sessionHash == session
                ) {
                    it.copy(enabled = false)
                } else {
                    it
                }
            }
            store.saveSupplementSettings(settings)
        }
        removeLocked(
            store.entries().filter { it.babyId == babyId && it.targets(kind, resourceId) && matches(it, current) },
            cancelWork = true,
        )
        publishLocked("提醒已取消")
    }

    // Removes a baby's entries and preferences for one account, and for one session if given. The
    // account is the expected user, else the current one; when both are null, only rows with a
    // null account hash match. The binding is changed only when isCurrent still holds afterwards
    // and the baby was bound under that account and session.
    suspend fun cancelBaby(id: String, expectedUserId: String? = null, expectedSessionId: String? = null, isCurrent: () -> Boolean = { true }) = criticalAction {
        if (!isCurrent()) return@criticalAction
        initializeLocked()
        val current = auth.state.value as? AuthState.SignedIn
        val userId = (expectedUserId ?: current?.userId)
        val account = userId?.let(::reminderHash)
        val session = expectedSessionId?.let(::reminderHash)
        removeLocked(store.entries().filter {
            it.babyId == id && it.accountHash == account && (session == null || it.sessionHash == session)
        }, cancelWork = true)
        store.saveSupplementSettings(store.supplementSettings().filterNot {
            it.babyId == id && it.accountHash == account && (session == null || it.sessionHash == session)
        })
        if (!isCurrent() || id !in activeBabyIds || babyAccountHash != account || (session != null && babySessionHash != session)) {
            publishLocked()
            return@criticalAction
        }
        val remaining = activeBabyIds - id
        // Unbinding the last baby clears the whole binding; otherwise a removed primary moves to
        // the first remaining id.
        if (remaining.isEmpty()) clearBinding() else {
            activeBabyIds = remaining
            if (primaryBabyId == id) primaryBabyId = remaining.first()
            babySelectionVersions = babySelectionVersions - id
        }
        publishLocked()
    }

    // Account-wide form of cancelBaby: entries and preferences go, limited to one session when
    // given. The binding is cleared only if it was made for that account and session.
    suspend fun cancelAccount(userId: String, expectedSessionId: String? = null, isCurrent: () -> Boolean = { true }) = criticalAction {
        if (!isCurrent()) return@criticalAction
        initializeLocked()
        val session = expectedSessionId?.let(::reminderHash)
        val account = reminderHash(userId)
        removeLocked(store.entries().filter {
            it.accountHash == account && (session == null || it.sessionHash == session)
        }, cancelWork = true)
        store.saveSupplementSettings(store.supplementSettings().filterNot {
            it.accountHash == account && (session == null || it.sessionHash == session)
        })
        if (isCurrent() && babyAccountHash == account && (session == null || babySessionHash == session)) clearBinding()
        publishLocked()
    }

    // Wipes the store, all tagged work and posted reminder notifications. The later cancellations
    // run even if an earlier step throws, but the error then propagates and the binding is kept.
    // Runs without initializeLocked.
    suspend fun clearAll(isCurrent: () -> Boolean = { true }) = criticalAction {
        if (!isCurrent()) return@criticalAction
        try {
            store.clear()
        } finally {
            try {
                work.cancelAllWorkByTag(WORK_TAG).result.get()
            } finally {
                cancelPosted()
            }
        }
        clearBinding()
        publishLocked()
    }

    // Runs one reminder job and returns DONE or RETRY. A missing entry is DONE. With reminders or
    // cloud use off, the entry's scope is suppressed. The session is restored, and a failure gives
    // RETRY. Under the lock the entry is dropped on a session mismatch, lost permission, or a
    // non-supplement more than a day late; a posted entry is skipped. It then waits for the
    // entry's time, verifies access over the network, and acts on the verdict under the lock.
    internal suspend fun deliver(id: String): ReminderDelivery = withContext(Dispatchers.IO) {
        val initial = lock.withLock {
            initializeLocked()
            store.entries().firstOrNull { it.id == id }
        } ?: return@withContext ReminderDelivery.DONE
        if (!enabled || !cloudAllowed()) {
            suppressScheduledScope(initial)
            return@withContext ReminderDelivery.DONE
        }
        try {
            auth.restore()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return@withContext ReminderDelivery.RETRY
        }
        if (!cloudAllowed()) {
            suppressScheduledScope(initial)
            return@withContext ReminderDelivery.DONE
        }
        // The lock is released before the network calls so other actions can proceed; everything
        // is re-read afterwards.
        val (initialEntry, account) = lock.withLock {
            initializeLocked()
            val current = store.entries().firstOrNull { it.id == id }
                ?: return@withContext ReminderDelivery.DONE
            val account = auth.state.value as? AuthState.SignedIn
            // Example: a vaccine entry due yesterday at 08:00 and run today at 08:01 is over a day
            // late and is dropped; supplement entries have no such limit.
            if (!matches(current, account) || !permissionGranted() ||
                current.kind != ReminderKind.SUPPLEMENT &&
                current.at.plus(Duration.ofDays(1)) < Instant.now()
            ) {
                removeLocked(listOf(current), cancelWork = false)
                publishLocked()
                return@withContext ReminderDelivery.DONE
            }
            if (current.status == ReminderStatus.POSTED) return@withContext ReminderDelivery.DONE
            // matches has just proven the account is non-null, so requireNotNull cannot fail here.
            current to requireNotNull(account)
        }
        // A job that runs early is retried with the configured backoff instead of posting before
        // the entry's time.
        if (initialEntry.at > Instant.now()) return@withContext ReminderDelivery.RETRY
        var nextSupplement: Instant? = null
        // Captures the next supplement time found during verification; it stays null for other
        // kinds and when there is none.
        val access = verifyAccess(initialEntry, account) { nextSupplement = it }
        lock.withLock {
            // Handled before the entry is re-read: an expired or signed-out account loses all its
            // entries and preferences across sessions. Only the running job's own work is spared
            // from cancellation.
            if (access == Access.ACCOUNT_REVOKED) {
                removeLocked(
                    store.entries().filter { it.accountHash == initialEntry.accountHash },
                    cancelWork = true,
                    keepRunningEntryPending = initialEntry.id,
                )
                store.saveSupplementSettings(store.supplementSettings().filter {
                    it.accountHash != initialEntry.accountHash
                })
                publishLocked()
                return@withContext ReminderDelivery.DONE
            }
            val entry = store.entries().firstOrNull { it.id == id }
                ?: return@withContext ReminderDelivery.DONE
            val current = auth.state.value as? AuthState.SignedIn
            // A different generation after the round trip means the session moved on while
            // verifying.
            if (!cloudAllowed() || !matches(entry, current) || current == null || current.generation != account.generation ||
                !permissionGranted()
            ) {
                removeLocked(listOf(entry), cancelWork = false)
                publishLocked()
                return@withContext ReminderDelivery.DONE
            }
            when (access) {
                Access.UNKNOWN -> return@withContext ReminderDelivery.RETRY
                Access.BABY_REVOKED -> {
                    removeLocked(
                        store.entries().filter { it.accountHash == entry.accountHash && it.babyId == entry.babyId },
                        cancelWork = true,
                        keepRunningEntryPending = entry.id,
                    )
                    store.saveSupplementSettings(store.supplementSettings().filterNot {
                        it.accountHash == entry.accountHash && it.babyId == entry.babyId
                    })
                    publishLocked()
                    return@withContext ReminderDelivery.DONE
                }
                Access.STALE -> {
                    removeLocked(listOf(entry), cancelWork = false)
                    publishLocked()
                    return@withContext ReminderDelivery.DONE
                }
                Access.COMPLETE -> {
                    removeLocked(listOf(entry), cancelWork = false)
                    // A completed supplement still gets its next occurrence queued when
                    // verification found one.
                    nextSupplement?.let { enqueueNextSupplementLocked(entry, current, it) }
                    publishLocked()
                    return@withContext ReminderDelivery.DONE
                }
                Access.ALLOWED -> Unit
                // Already handled before the entry was re-read, so this branch is not reached.
                Access.ACCOUNT_REVOKED -> return@withContext ReminderDelivery.DONE
            }
            try {
                post(entry)
            } catch (_: SecurityException) {
                removeLocked(listOf(entry), cancelWork = false)
                publishLocked()
                return@withContext ReminderDelivery.DONE
            }
            val currentAfterPost = auth.state.value as? AuthState.SignedIn
            // The session can change while posting; the fresh notification is then withdrawn and
            // the entry removed.
            if (!matches(entry, currentAfterPost)) {
                notifications.cancel(entryNotificationTag(entry), 0)
                removeLocked(listOf(entry), cancelWork = false)
            } else {
                // Marked POSTED rather than removed, so the state lists it as delivered and a
                // repeated run stops at the POSTED check.
                store.save(store.entries().map {
                    if (it.id == id) it.copy(status = ReminderStatus.POSTED) else it
                })
                nextSupplement?.let { next -> enqueueNextSupplementLocked(entry, current, next) }
            }
            publishLocked()
            ReminderDelivery.DONE
        }
    }

    // Removes every entry of the entry's account and session, cancelling their work except the
    // running job's own.
    private suspend fun suppressScheduledScope(entry: ReminderEntry) = lock.withLock {
        val entries = store.entries().filter {
            it.accountHash == entry.accountHash && it.sessionHash == entry.sessionHash
        }
        removeLocked(entries, cancelWork = true, keepRunningEntryPending = entry.id)
        publishLocked()
    }

    // Asks the server which babies the account can reach, then checks the plan for vaccine and
    // supplement entries. A 403 means the baby was revoked. Any other non-2xx reply, more than
    // 1000 babies, duplicate ids or a parse error gives UNKNOWN. Auth errors map as follows:
    // EXPIRED and SIGN_IN_REQUIRED give ACCOUNT_REVOKED, SESSION_CHANGED and DISABLED give STALE,
    // and the rest give UNKNOWN.
    private suspend fun verifyAccess(
        entry: ReminderEntry,
        account: AuthState.SignedIn,
        onNextSupplement: (Instant) -> Unit = {},
    ): Access { return try {
        // Cloud consent is rechecked around network calls, so withdrawal during verification gives
        // STALE.
        if (!cloudAllowed()) return Access.STALE
        auth.revalidateUser(account.userId, account.generation)
        if (!cloudAllowed()) return Access.STALE
        val http = auth.protectedCall(
            HttpCall("POST", "/rest/v1/rpc/get_accessible_babies", body = "{}"), account.generation, account.userId,
        )
        if (http.status == 403) {
            Access.BABY_REVOKED
        } else if (http.status !in 200..299) {
            Access.UNKNOWN
        } else {
            val babies = Json.parseToJsonElement(http.body).jsonArray
            if (babies.size > 1000) Access.UNKNOWN else {
                // A missing id throws and ends as UNKNOWN; ids are compared as canonical UUID
                // text.
                val remoteIds = babies.map { UUID.fromString(requireNotNull(it.jsonObject["id"]?.jsonPrimitive?.content)).toString() }
                if (remoteIds.size != remoteIds.distinct().size) Access.UNKNOWN
                else if (entry.babyId !in remoteIds) Access.BABY_REVOKED
                else when (entry.kind) {
                    ReminderKind.VACCINE -> verifyVaccinePlan(entry, account)
                    ReminderKind.SUPPLEMENT -> verifySupplementPlan(entry, account, onNextSupplement)
                    else -> Access.ALLOWED
                }
            }
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: AuthException) {
        if (error.reason == AuthFailure.EXPIRED || error.reason == AuthFailure.SIGN_IN_REQUIRED) Access.ACCOUNT_REVOKED else if (error.reason == AuthFailure.SESSION_CHANGED || error.reason == AuthFailure.DISABLED) Access.STALE else Access.UNKNOWN
    } catch (_: Exception) {
        Access.UNKNOWN
    } }

    private suspend fun verifyVaccinePlan(entry: ReminderEntry, account: AuthState.SignedIn): Access {
        if (!cloudAllowed()) return Access.STALE
        val plannedId = entry.resourceId ?: return Access.UNKNOWN
        // limit=2 lets vaccineReminderGate tell a single row from several.
        val response = auth.protectedCall(
            HttpCall(
                "GET",
                "/rest/v1/planned_vaccines?id=eq.$plannedId" +
                        "&baby_id=eq.${entry.babyId}" +
                        "&select=id,baby_id,updated_at,deleted_at&limit=2",
            ),
            account.generation,
            account.userId,
        )
        if (!cloudAllowed()) return Access.STALE
        return when (vaccineReminderGate(entry, response)) {
            VaccineReminderGate.ALLOWED -> Access.ALLOWED
            VaccineReminderGate.STALE -> Access.STALE
            VaccineReminderGate.RETRY -> Access.UNKNOWN
        }
    }

    // Three server reads decide a supplement entry. The baby must come back once and, if it lists
    // tracking types, include medication. The plan row is gated against the entry, and today's
    // medication events show whether the dose was taken. A missing or disabled local preference
    // gives STALE without any network call.
    private suspend fun verifySupplementPlan(
        entry: ReminderEntry,
        account: AuthState.SignedIn,
        onNext: (Instant) -> Unit,
    ): Access {
        val setting = store.supplementSettings().singleOrNull {
            it.accountHash == entry.accountHash && it.sessionHash == entry.sessionHash &&
                    it.babyId == entry.babyId && it.planId == entry.resourceId
        } ?: return Access.STALE
        if (!setting.enabled) return Access.STALE
        val babyResponse = protectedGet(account, "/rest/v1/babies?id=eq.${entry.babyId}&select=id,tracking_event_types&limit=2")
        if (babyResponse.status !in 200..299) return Access.UNKNOWN
        val babies = Json.parseToJsonElement(babyResponse.body).jsonArray
        if (babies.size != 1 || text(babies.single().jsonObject, "id") != entry.babyId) return Access.UNKNOWN
        val modules = babies.single().jsonObject["tracking_event_types"]
        // An absent or null tracking_event_types skips this check; an explicit list without
        // medication makes the entry STALE.
        if (modules != null && modules != JsonNull) {
            val types = modules as? JsonArray ?: return Access.UNKNOWN
            if (types.none { it is JsonPrimitive && it.isString && it.content == "medication" }) return Access.STALE
        }
        val planResponse = protectedGet(
            account,
            "/rest/v1/regular_medications?id=eq.${entry.resourceId}&baby_id=eq.${entry.babyId}&select=*&limit=2",
        )
        val now = Instant.now()
        val zone = ZoneId.systemDefault()
        val gate = supplementReminderPlanGate(entry, planResponse, now, zone)
        // A STALE gate is rechecked against the raw row. If it is the same live plan with the same
        // id, baby and updated_at instant, this occurrence is skipped with a next time that
        // excludes today, giving COMPLETE. Any difference gives STALE.
        if (gate == SupplementReminderGate.STALE) {
            if (planResponse.status !in 200..299) return Access.UNKNOWN
            val rows = Json.parseToJsonElement(planResponse.body).jsonArray
            val plan = rows.singleOrNull()?.jsonObject?.let(::SupplementPlan)
                ?: return Access.STALE
            if (plan.deleted || plan.id != entry.resourceId || plan.babyId != entry.babyId ||
                text(plan.raw, "updated_at")?.let(::parseCloudInstant) !=
                entry.resourceRevision?.let(::parseCloudInstant)
            ) return Access.STALE
            nextReminder(plan, SupplementReminderSetting(true, setting.time), now, zone, includeToday = false)?.let(onNext)
            return Access.COMPLETE
        }
        if (gate == SupplementReminderGate.RETRY) return Access.UNKNOWN
        // Reached only after the gate accepted the body; a parse failure still throws to
        // verifyAccess and becomes UNKNOWN.
        val plan = SupplementPlan(Json.parseToJsonElement(planResponse.body).jsonArray.single().jsonObject)
        val today = now.atZone(zone).toLocalDate()
        val eventResponse = protectedGet(
            account,
            "/rest/v1/baby_events?baby_id=eq.${entry.babyId}&type=eq.medication&deleted_at=is.null" +
                    "&timestamp=gte.${today.atStartOfDay(zone).toInstant()}&timestamp=lt.${today.plusDays(1).atStartOfDay(zone).toInstant()}" +
                    "&select=id,baby_id,type,timestamp,deleted_at,medication_data&limit=1001",
        )
        val completionGate = supplementReminderCompletionGate(
            entry, plan.name, eventResponse, now, zone
        )
        if (completionGate == SupplementReminderGate.RETRY) return Access.UNKNOWN
        if (!cloudAllowed()) return Access.STALE
        // Unlike the STALE path above, today is included when the next time is computed.
        nextReminder(plan, SupplementReminderSetting(true, setting.time), now, zone, includeToday = true)?.let(onNext)
        return if (completionGate == SupplementReminderGate.COMPLETE) {
            Access.COMPLETE
        } else Access.ALLOWED
    }

    private suspend fun protectedGet(account: AuthState.SignedIn, path: String): HttpReply =
        auth.protectedCall(HttpCall("GET", path), account.generation, account.userId)

    // Swaps a supplement entry for a new QUEUED entry at the next time, but only while the
    // preference exists and is enabled. If enqueueing fails, the new entry is dropped and the old
    // one restored as QUEUED before rethrowing.
    private fun enqueueNextSupplementLocked(
        entry: ReminderEntry,
        account: AuthState.SignedIn,
        next: Instant,
    ) {
        if (entry.kind != ReminderKind.SUPPLEMENT || !matches(entry, account)) return
        val setting = store.supplementSettings().singleOrNull {
            it.accountHash == entry.accountHash && it.sessionHash == entry.sessionHash &&
                    it.babyId == entry.babyId && it.planId == entry.resourceId
        } ?: return
        if (!setting.enabled) return
        val next = entry.copy(id = UUID.randomUUID().toString(), at = next, status = ReminderStatus.QUEUED)
        store.save(store.entries().filterNot { it.id == entry.id } + next)
        try {
            enqueue(next)
        } catch (error: Exception) {
            store.save(store.entries().filterNot { it.id == next.id || it.id == entry.id } +
                    entry.copy(status = ReminderStatus.QUEUED))
            throw error
        }
    }

    // Compares hashes of the user and session ids; a null account never matches.
    internal fun matches(entry: ReminderEntry, account: AuthState.SignedIn?): Boolean =
        account != null && entry.accountHash == reminderHash(account.userId) && entry.sessionHash == reminderHash(account.sessionId)

    // True when the binding was made under this account's user and session hashes.
    internal fun bindingMatches(account: AuthState.SignedIn?): Boolean =
        account != null && babyAccountHash == reminderHash(account.userId) && babySessionHash == reminderHash(account.sessionId)

    // Forgets all bound babies; stored entries and preferences are untouched.
    internal fun clearBinding() {
        activeBabyIds = emptySet()
        primaryBabyId = null
        babyAccountHash = null
        babySessionHash = null
        babySelectionVersions = emptyMap()
    }

    // First it compares environment hashes: if the recorded one differs, all reminder work and
    // posted notifications are cancelled and the old preferences file deleted. Then it records the
    // current hash, wipes an unreadable store and creates the channel. A failure leaves
    // initialized false, so the next call repeats the steps.
    internal fun initializeLocked() {
        if (initialized) return
        val environmentMetadata = appContext.getSharedPreferences(
            "reminder_environment", Context.MODE_PRIVATE,
        )
        val currentEnvironment = reminderHash(environment)
        val previousEnvironment = environmentMetadata.getString("active", null)
        if (previousEnvironment != null && previousEnvironment != currentEnvironment) {
            work.cancelAllWorkByTag(WORK_TAG).result.get()
            cancelPosted()
            check(appContext.deleteSharedPreferences("reminders_$previousEnvironment"))
        }
        // commit writes synchronously; check throws when it returns false.
        check(environmentMetadata.edit().putString("active", currentEnvironment).commit())
        // Reading both lists only tests that stored data is readable; unreadable data is discarded
        // with its work and notifications.
        try {
            store.entries()
            store.supplementSettings()
        } catch (e: Exception) {
            store.clear()
            work.cancelAllWorkByTag(WORK_TAG).result.get()
            cancelPosted()
        }
        notifications.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "宝记提醒", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "您主动设置的记录确认与接种提醒"
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            },
        )
        initialized = true
    }

    // Enqueues unique work named by workName and carrying the entry id. The delay is the time left
    // until entry.at, clamped at zero; example: due in 90 seconds gives 90000 ms. Retries back off
    // exponentially from 30 seconds. The call blocks until WorkManager accepts the request.
    internal fun enqueue(entry: ReminderEntry, policy: ExistingWorkPolicy = ExistingWorkPolicy.REPLACE) {
        val request = OneTimeWorkRequestBuilder<ReminderWorker>()
            .setInputData(Data.Builder().putString("reminder_id", entry.id).build())
            .setInitialDelay(
                Duration.between(Instant.now(), entry.at).toMillis().coerceAtLeast(0),
                TimeUnit.MILLISECONDS,
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .addTag(WORK_TAG)
            .build()
        work.enqueueUniqueWork(entry.workName, policy, request).result.get()
    }

    // Removes entries from the store and cancels their notifications. When cancelWork is set it
    // also cancels their unique work, except keepRunningEntryPending's, the job currently running.
    internal fun removeLocked(
        entries: List<ReminderEntry>,
        cancelWork: Boolean = true,
        keepRunningEntryPending: String? = null,
    ) {
        // An empty list returns without touching the store.
        if (entries.isEmpty()) return
        val ids = entries.map { it.id }.toSet()
        var error: Exception? = null
        try {
            store.save(store.entries().filterNot { it.id in ids })
        } catch (exception: Exception) {
            error = exception
        } finally {
            // Cleanup continues past individual failures; the first one is rethrown afterwards.
            entries.forEach { entry ->
                try {
                    notifications.cancel(entryNotificationTag(entry), 0)
                } catch (exception: Exception) {
                    error = error ?: exception
                }
                if (cancelWork && entry.id != keepRunningEntryPending) {
                    try {
                        work.cancelUniqueWork(entry.workName).result.get()
                    } catch (exception: Exception) {
                        error = error ?: exception
                    }
                }
            }
        }
        error?.let { throw it }
    }

    // Requires three things: the runtime permission, which only exists from API 33; enabled app
    // notifications; and a channel that is absent or not IMPORTANCE_NONE.
    internal fun permissionGranted(): Boolean {
        val permitted = Build.VERSION.SDK_INT < 33 ||
                appContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        val channel = notifications.getNotificationChannel(CHANNEL_ID)
        return permitted && notifications.areNotificationsEnabled() &&
                (channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE)
    }

    // hasBaby needs a primary baby, a binding for the current session, reminders enabled and cloud
    // use allowed. The list shows only the primary baby's entries for the current session, so
    // other bound babies' entries are not listed.
    internal fun publishLocked(message: String? = null) {
        val current = auth.state.value as? AuthState.SignedIn
        val activeBaby = primaryBabyId
        mutable.value = RemindersState(
            hasBaby = activeBaby != null && activeBabyIds.isNotEmpty() && bindingMatches(current) && enabled && cloudAllowed(),
            permissionGranted = permissionGranted(),
            reminders = activeBaby?.takeIf { bindingMatches(current) }?.let { babyId ->
                store.entries().filter { it.babyId == babyId && matches(it, current) }.map {
                    ReminderItem(it.kind, it.at, it.status == ReminderStatus.POSTED, it.resourceId, it.resourceRevision)
                }
            } ?: emptyList(),
            message = message,
        )
    }

    private fun post(entry: ReminderEntry) {
        // Without a launch intent the notification has no tap action.
        val launch = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)
        val builder = Notification.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle("宝记提醒")
            .setContentText("您设置的提醒时间到了，打开宝记查看。")
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
        // Supplement posts share one tag per plan, so a re-post updates the shown notification
        // without alerting again.
        if (entry.kind == ReminderKind.SUPPLEMENT) builder.setOnlyAlertOnce(true)
        launch?.let {
            builder.setContentIntent(
                PendingIntent.getActivity(
                    appContext, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
        }
        notifications.notify(entryNotificationTag(entry), 0, builder.build())
    }

    // Cancels every active notification whose tag carries the reminder prefix, including those of
    // entries no longer stored.
    private fun cancelPosted() {
        notifications.activeNotifications.filter {
            val tag = it.tag
            tag != null && tag.startsWith(NOTIFICATION_PREFIX)
        }.forEach { notifications.cancel(it.tag, it.id) }
    }

    private fun notificationTag(entryId: String) = NOTIFICATION_PREFIX + entryId

    // Supplement tags hash account, session, baby and plan, so successive entries of one plan
    // reuse one notification; other kinds use the entry id.
    private fun entryNotificationTag(entry: ReminderEntry): String = if (entry.kind == ReminderKind.SUPPLEMENT) {
        NOTIFICATION_PREFIX + reminderHash("${entry.accountHash}|${entry.sessionHash}|${entry.babyId}|${entry.resourceId}")
    } else notificationTag(entry.id)

    // Runs the block under the lock on the IO dispatcher and lets any exception reach the caller.
    private suspend fun criticalAction(block: () -> Unit) = withContext(Dispatchers.IO) {
        lock.withLock { block() }
    }

    // Like criticalAction, but any failure other than cancellation is turned into a published
    // error message. If publishing also fails, the list is emptied and a second message set. The
    // caller always gets Unit.
    internal suspend fun action(block: () -> Unit) = withContext(Dispatchers.IO) {
        try {
            lock.withLock { block() }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            try {
                lock.withLock { publishLocked("提醒暂时无法更新，请重试") }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                mutable.value = mutable.value.copy(reminders = emptyList(), message = "提醒暂时无法读取，请重试")
            }
        }
        Unit
    }

    // Verdicts of verifyAccess: ALLOWED posts, COMPLETE skips the occurrence, the REVOKED values
    // purge the baby's or the account's data, STALE drops the entry, and UNKNOWN retries.
    private enum class Access { ALLOWED, COMPLETE, BABY_REVOKED, ACCOUNT_REVOKED, STALE, UNKNOWN }

    companion object {
        /**
         * Shared by every reminder job so clearAll and an environment switch can cancel them all
         * at once.
         */
        const val WORK_TAG = "babylog-local-reminder"
        private const val NOTIFICATION_PREFIX = "babylog-reminder-"
        private const val CHANNEL_ID = "babylog-basic-reminders-v1"
    }
}
