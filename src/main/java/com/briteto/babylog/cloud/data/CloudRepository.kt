/*
 * Keeps one signed-in identity's view of the family cloud and publishes it as a single CloudState:
 * its baby list, the selected baby's window of events, and an outbox of writes made while offline.
 * Public calls go through operation or selected, which take lock, follow the gateway's identity
 * and hand the action a Token; writes take barrier first, the same barrier that withRightsBarrier
 * holds. Reads go through requestLocked, which checks the Token is still current around each HTTP
 * call, and each reader checks the order and shape of the reply, turning anything unexpected into
 * INVALID_RESPONSE. A write passes from submitLocked to sendLocked, which reads the row back to
 * confirm it; queued writes are sent again by replayLocked, and every cache step runs inside
 * storage.
 */
package com.briteto.babylog.cloud.data

import com.briteto.babylog.cloud.auth.AuthException
import com.briteto.babylog.cloud.auth.AuthFailure
import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CloudException
import com.briteto.babylog.cloud.model.CloudFailure
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.model.growthRecordTypes
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.network.HttpCall
import com.briteto.babylog.cloud.offline.CloudOutboxEntity
import com.briteto.babylog.cloud.offline.OfflineOperationState
import com.briteto.babylog.cloud.offline.OfflinePendingSummary
import com.briteto.babylog.cloud.offline.OfflineScope
import com.briteto.babylog.cloud.offline.CloudWindowEntity
import com.briteto.babylog.cloud.offline.OfflineStorageException
import com.briteto.babylog.cloud.offline.StaleCloudStorage
import com.briteto.babylog.cloud.records.NursingTimerSaveTarget
import com.briteto.babylog.cloud.records.NursingTimerScope
import com.briteto.babylog.cloud.records.NursingTimerState
import com.briteto.babylog.cloud.records.NursingTimerStore
import com.briteto.babylog.cloud.records.completeNursingTimerSave
import com.briteto.babylog.cloud.records.BasicStats
import com.briteto.babylog.cloud.records.StatsRepository
import com.briteto.babylog.cloud.ui.TimerClearSavePlan
import com.briteto.babylog.privacy.PrivacyConsentStore
import java.net.URLEncoder
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * The single-baby, offline-first view of the family cloud for the signed-in identity. It keeps the
 * baby list and the selected baby's event window in the CloudCache, writes events through the
 * gateway, queues a write in the outbox when the network fails and replays it later.
 *
 * Every operation runs under [lock] for the identity and selection it started with; writes also
 * hold the rights barrier, so no write or replay runs while a baby or the account is being
 * deleted. A result is applied only while that identity and selection are still current.
 */
class CloudRepository(
    val gateway: CloudGateway,
    val cache: CloudCache,
    val environment: String,
    private val timers: NursingTimerStore,
    private val privacy: PrivacyConsentStore,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val clock: Clock = Clock.systemUTC(),
) {
    /** The identity (and selected baby, when one is) that an operation works for. */
    inner class Token(val identity: CloudIdentity, val babyId: String?) {
        /**
         * Throws when no baby is selected, so only Tokens reached through selected or a chosen
         * baby may call this; the scope keys cached rows by environment, user and baby.
         */
        fun offlineScope(): OfflineScope = OfflineScope(environment, identity.userId, requireNotNull(babyId))
        /**
         * Reads the repository's current window fields, not values stored in the Token, so the
         * entity always reflects the window as it is at the moment of the call.
         */
        fun window(): CloudWindowEntity = CloudWindowEntity(
            environment, identity.userId, requireNotNull(babyId), cursor, nextJson, upperJson,
            hasMore, windowIndex, role, offlineEligible, selectionVersion,
        )
    }

    /** The identity or selection changed while an operation ran; its result is dropped. */
    class StaleScope : Exception("cloud_scope_changed")

    /** The server refused the scope, or a read-back no longer sees a row just written. */
    class PermissionDenied(val isReadback: Boolean, val operationId: String? = null) : Exception("cloud_permission_denied")

    /**
     * The result of one send. sendLocked builds Conflict only from a row it has just read back, so
     * remote is never null when it comes from there; Network covers transport failures and the
     * statuses that requestLocked maps to NETWORK.
     */
    private sealed interface Outcome {
        class Confirmed(val event: CloudEvent) : Outcome
        class Conflict(val remote: CloudEvent?) : Outcome
        object Rejected : Outcome
        object Network : Outcome
    }

    /**
     * Guards every private field below. Operations, resets and the clear and forget calls wait for
     * it; finishWarmSyncIfIdle and clearError only try it, so they never suspend.
     */
    internal val lock = Mutex()
    /**
     * Always taken before lock, never after it: a write takes barrier and then lock, and
     * withRightsBarrier does the same. A rights action therefore excludes every write and replay
     * while reads, which take only lock, go on.
     */
    private val barrier = Mutex()
    /**
     * Written by publishLocked, or by the reset paths, which publish an empty state or one
     * carrying only an error; clearError may also patch the error of the published copy.
     */
    internal val mutableState = MutableStateFlow(CloudState())
    val state: StateFlow<CloudState> = mutableState.asStateFlow()
    /** The confirmed rows of the selected baby's current window, by event id. */
    internal val rows = linkedMapOf<String, CloudEvent>()

    /**
     * Incremented by every reset and selection change. Outbox rows record it and
     * rememberVaccinePlans compares it, so a result from an earlier selection is recognised even
     * when the identity and baby id match again.
     */
    @Volatile var selectionVersion = 0L
        private set
    /** The identity whose baby list was last read from the server. */
    @Volatile var verifiedAccount: CloudIdentity? = null
        private set
    /**
     * A counter that rises when a change read brings a vaccine event; observers react to the value
     * changing, not to the number itself.
     */
    private val vaccineChanges = MutableStateFlow(0L)
    val vaccinePlanChanges: StateFlow<Long> = vaccineChanges.asStateFlow()
    /**
     * Plans are paired with the Token that was current when they were stored, and resetLocked
     * drops them.
     */
    @Volatile private var vaccinePlans: Pair<Token, List<JsonObject>>? = null

    /** Told which babies the account can no longer see, and which babies a write changed. */
    internal var babyAccessRemoved: suspend (CloudIdentity, List<String>) -> Unit = identityListNoOp
    /**
     * Both callbacks start as placeholders, and babiesMutatedNoOp ignores its arguments, until the
     * owner assigns real ones after construction.
     */
    internal var babiesMutated: suspend (CloudIdentity, List<String>) -> Unit = babiesMutatedNoOp

    /**
     * Null while no identity is bound; babyId inside it is null while signed in without a
     * selection. ensureCurrent compares by reference, so any new Token, even one with equal
     * fields, makes operations holding the old one stale.
     */
    private var token: Token? = null
    private var babies: List<CloudBaby> = emptyList()
    /**
     * True only after a list came from the server; restoreCachedBabies sets babies without setting
     * this, and without force it does nothing once this is true.
     */
    private var babiesLoaded = false
    /**
     * The selected baby's outbox rows, loaded from the cache and kept in step with each save and
     * drop; publishLocked exposes them as pending summaries.
     */
    private var operations: List<CloudOutboxEntity> = emptyList()
    /**
     * Tombstones applied through applyLocked, by event id; canRestore accepts only a version found
     * here, and undo restores from it.
     */
    private val deletedRows = linkedMapOf<String, CloudEvent>()
    /**
     * Babies whose access must be verified again: writes to them fail with VERIFICATION_REQUIRED,
     * and only a successful window load for that baby removes it.
     */
    private var isolated: Set<String> = emptySet()
    /**
     * JSON key (updated_at and id) of the newest change seen for the window; refreshChangesLocked
     * reads strictly after it.
     */
    private var cursor: String? = null
    /**
     * Exclusive keyset JSON of the window's oldest row, used as the upper bound of the next older
     * page and as inWindow's lower bound.
     */
    private var nextJson: String? = null
    /**
     * The window's own upper bound; null for the latest window, which therefore has no upper limit
     * in inWindow.
     */
    private var upperJson: String? = null
    private var hasMore = false
    /**
     * 1 for the latest window and counting up as older pages load; the open sleep is tracked only
     * at 1.
     */
    private var windowIndex = 1
    /**
     * owner, admin, caregiver or viewer once verified, unknown before; WRITERS decides whether
     * writes are allowed.
     */
    private var role = "unknown"
    /**
     * Set from the verified role; only an eligible window queues a write whose send failed on the
     * network.
     */
    private var offlineEligible = false
    /**
     * False after each selection until a window comes from the server, which makes
     * refreshChangesLocked fall back to a full load.
     */
    private var windowLoaded = false
    private var loading = false
    private var offline = false
    private var error: CloudFailure? = null
    /**
     * The newest sleep with no sleep_end. openSleepKnown is true only after the latest window
     * loaded, so a null openSleep can be told apart from one that was never looked for.
     */
    private var openSleep: CloudEvent? = null
    private var openSleepKnown = false

    /**
     * The identity stream is collected in scope from construction on and for as long as scope
     * lives, independent of any caller's coroutine.
     */
    init {
        scope.launch { gateway.identities.collect(identityCollector) }
    }

    // ---- identity and state -------------------------------------------------------------------

    /** Follows the gateway's identity: another identity drops everything and binds its session. */
    internal suspend fun synchronizeIdentityLocked() {
        // An unchanged identity leaves everything as it is, including the current selection.
        val identity = gateway.identity()
        if (identity == token?.identity) return
        // Resetting nulls the token and raises selectionVersion, so an operation still holding the
        // old Token fails ensureCurrent.
        resetLocked()
        mutableState.value = CloudState()
        if (identity == null) return
        // The cache gets a check that the gateway still reports this identity. If binding throws,
        // token stays null and operation decides what to publish.
        storage { cache.bindSession(environment, identity.userId, identity.sessionId) { gateway.identity() == identity } }
        // The new Token has no baby; loadBabies or restoreCachedBabies chooses one later.
        token = Token(identity, null)
    }

    /**
     * Drops all per-identity state but publishes nothing; every caller publishes an empty state or
     * an error state right after.
     */
    internal fun resetLocked() {
        token = null
        selectionVersion++
        verifiedAccount = null
        vaccinePlans = null
        babies = emptyList()
        babiesLoaded = false
        isolated = emptySet()
        clearWindowLocked()
        loading = false
        offline = false
        error = null
    }

    /**
     * Clears only the selected baby's window, keeping identity, babies and isolation; callers
     * replace the token or raise selectionVersion around it.
     */
    private fun clearWindowLocked() {
        rows.clear()
        deletedRows.clear()
        operations = emptyList()
        cursor = null
        nextJson = null
        upperJson = null
        hasMore = false
        windowIndex = 1
        role = "unknown"
        offlineEligible = false
        windowLoaded = false
        openSleep = null
        openSleepKnown = false
    }

    internal fun offlineScope(token: Token): OfflineScope = token.offlineScope()

    /** Storage runs off the main thread and finishes even if the caller is cancelled. */
    internal suspend fun <T> storage(action: suspend () -> T): T = withContext(NonCancellable + Dispatchers.IO) {
        try {
            action()
        } catch (error: StaleCloudStorage) {
            throw error
        } catch (error: StaleScope) {
            throw error
        } catch (error: Exception) {
            throw OfflineStorageException()
        }
    }

    /**
     * Writing needs a selected baby outside isolated and a role in WRITERS, so a viewer, or a baby
     * awaiting verification, publishes canWrite false and offlineEligible false.
     */
    private fun publishLocked() {
        val selected = token?.babyId
        val writable = selected != null && selected !in isolated && role in WRITERS
        // loadedFrom is the oldest timestamp in the window, null when it is empty; pending is true
        // whatever the state of the outbox rows.
        mutableState.value = CloudState(
            babies = babies,
            selectedBabyId = selected,
            babiesLoaded = babiesLoaded,
            events = rows.values.sortedWith(PublishIdComparator(PublishTimestampComparator())),
            loading = loading,
            error = error,
            hasMore = hasMore,
            pending = operations.isNotEmpty(),
            canWrite = writable,
            windowIndex = windowIndex,
            offline = offline,
            offlineEligible = writable && offlineEligible,
            role = role,
            pendingOperations = operations.map(::summary),
            deletedEvents = deletedRows.values.toList(),
            requiresVerification = selected != null && selected in isolated,
            openSleep = openSleep,
            openSleepKnown = openSleepKnown,
            loadedFrom = rows.values.minOfOrNull { it.timestamp },
        )
    }

    /**
     * The stored state name goes through valueOf, which throws for a name outside
     * OfflineOperationState.
     */
    private fun summary(operation: CloudOutboxEntity) = OfflinePendingSummary(
        operation.id,
        operation.kind,
        operation.eventId,
        OfflineOperationState.valueOf(operation.state),
        event(operation.localJson),
        operation.baseJson?.let(::event),
        operation.remoteJson?.let(::event),
    )

    /**
     * Runs [action] under the lock for the current identity. A changed scope drops the result, a
     * refused scope is isolated, and any other failure is published as the state's error. Null
     * means the action did not finish.
     */
    private suspend fun <T> operation(write: Boolean = false, action: suspend (Token) -> T): T? {
        // A write takes barrier and then re-enters as a read, so lock is always the second lock
        // taken and a rights action holding barrier keeps every write waiting.
        if (write) return barrier.withLock { operation(false, action) }
        return lock.withLock {
            val current = try {
                synchronizeIdentityLocked()
                token
            } catch (error: StaleCloudStorage) {
                // The session moved on while binding: the call returns null and leaves the state
                // as it is.
                null
            } catch (error: Exception) {
                // The session could not be bound to the cache: nothing is shown until it can be.
                resetLocked()
                mutableState.value = CloudState(error = CloudFailure.STORAGE)
                null
            } ?: return@withLock null
            try {
                action(current)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine ends; the stale outcomes below are
                // dropped as null without touching the state.
                throw error
            } catch (error: StaleScope) {
                null
            } catch (error: StaleCloudStorage) {
                null
            } catch (denial: PermissionDenied) {
                // The operation may have moved the selection; the denial concerns the latest one.
                val denied = token?.takeIf { it.identity == current.identity } ?: return@withLock null
                // The local handling of the denial is best effort; if it fails, the isolation
                // below still happens.
                runCatching { storage { handlePermissionDenied(denied, denial) } }
                // With a baby selected only that baby is isolated; with none, every known baby is.
                // Example: babies a, b and c with b selected adds b; with no selection isolated
                // becomes {a, b, c}.
                isolated = denied.babyId?.let { isolated + it } ?: babies.map { it.id }.toSet()
                // The window's rows are dropped so nothing of the refused baby stays on screen.
                rows.clear()
                failLocked(denied, CloudFailure.FORBIDDEN)
                null
            } catch (failure: Exception) {
                // Any other failure is mapped and published; the action's partial field changes
                // stay.
                failLocked(current, failureOf(failure))
                null
            }
        }
    }

    /** As [operation], for a baby that must be selected. */
    private suspend fun <T> selected(write: Boolean = false, action: suspend (Token) -> T): T? =
        operation(write) { current -> if (current.babyId == null) null else action(current) }

    /**
     * A failure for an identity that is no longer current is ignored. Example: a replay that ends
     * in NETWORK after the user signed in as someone else publishes nothing.
     */
    private fun failLocked(current: Token, failure: CloudFailure) {
        if (current.identity != token?.identity) return
        loading = false
        error = failure
        if (failure == CloudFailure.NETWORK) offline = true
        publishLocked()
    }

    /**
     * Anything that is neither a cloud, a storage nor an auth failure counts as REJECTED; auth
     * reasons not listed become INVALID_RESPONSE.
     */
    private fun failureOf(error: Exception): CloudFailure = when (error) {
        is CloudException -> error.failure
        is OfflineStorageException -> CloudFailure.STORAGE
        is AuthException -> when (error.reason) {
            AuthFailure.SIGN_IN_REQUIRED, AuthFailure.EXPIRED -> CloudFailure.AUTH_REQUIRED
            AuthFailure.SESSION_CHANGED, AuthFailure.DISABLED -> CloudFailure.SCOPE_RESET
            AuthFailure.NETWORK, AuthFailure.RATE_LIMITED -> CloudFailure.NETWORK
            AuthFailure.STORAGE -> CloudFailure.STORAGE
            else -> CloudFailure.INVALID_RESPONSE
        }
        else -> CloudFailure.REJECTED
    }

    /**
     * The reference check fails for a Token replaced by selection, restore or reset even when it
     * names the same baby; the second check catches a gateway whose identity changed before
     * synchronizeIdentityLocked ran.
     */
    private fun ensureCurrent(current: Token) {
        if (current !== token || gateway.identity() != current.identity) throw StaleScope()
    }

    /**
     * First offline eligibility, then whether the role may write; passed to saveSelectedWindow
     * with the window.
     */
    private fun access(): Pair<Boolean, Boolean> = offlineEligible to (role in WRITERS)

    // ---- babies and selection -----------------------------------------------------------------

    /**
     * Reads the account's babies from the server, drops the scopes of babies it lost and keeps the
     * selection (or picks the saved or the first baby). The selected window reloads when the
     * selection changed, when it was not loaded yet, or when [force] asks for it.
     */
    suspend fun loadBabies(force: Boolean = false) {
        operation { current ->
            val captured = Ref.ObjectRef<Token>().apply { element = current }
            // Publishing the loading flag first lets the screen show progress while the server is
            // read.
            loading = true
            publishLocked()
            val fresh = readBabiesLocked(current)
            // Known ids join the cached list and the one in memory, so a baby lost while the app
            // was closed is still reported. Example: cache [a, b], memory [b, c], server [b] gives
            // removed {a, c}.
            val known = storage { cachedAccount(captured) }?.let(::decodeBabies).orEmpty().map { it.id } + babies.map { it.id }
            val removed = known.toSet() - fresh.map { it.id }.toSet()
            storeFreshBabies(fresh, captured)
            clearRemovedBabies(removed, captured)
            // Checked after the server read and the storage steps; only from here on do the fields
            // change, and only for a scope still current.
            ensureCurrent(current)
            babies = fresh
            babiesLoaded = true
            verifiedAccount = current.identity
            isolated = storage { IsolatedBabiesLoader(this, captured)() }.map { it.babyId }.toSet()
            if (removed.isNotEmpty()) babyAccessRemoved(current.identity, removed.toList())
            val saved = storage { SavedBabyLoader(this, captured)() }
            // Keeps the current baby if still listed, else the saved one if listed, else the first
            // baby; null only for an empty list. Example: current x is gone and saved y is listed,
            // so y is chosen.
            val target = listOf(current.babyId, saved).firstOrNull { id -> fresh.any { it.id == id } } ?: fresh.firstOrNull()?.id
            when {
                // No babies: the token loses its selection and the state shows an empty window
                // without error.
                target == null -> {
                    token = Token(current.identity, null)
                    selectionVersion++
                    clearWindowLocked()
                    loading = false
                    error = null
                    offline = false
                    publishLocked()
                }
                // Another baby goes through selectLocked, which shows its cache before the server
                // answers.
                target != current.babyId -> selectLocked(Token(current.identity, target))
                // The same baby is reloaded at its current upper bound and index, so the user
                // stays on the page they were viewing.
                force || !windowLoaded -> {
                    syncWarmSelectedBabyStorage(current)
                    loadWindowLocked(current, upperJson, windowIndex)
                }
                else -> refreshChangesLocked(current)
            }
        }
    }

    /** Reads the baby list again without touching the selected window, unless its baby is gone. */
    suspend fun refreshBabies() {
        // Unlike loadBabies, this neither chooses a new selection nor reloads the window.
        operation { current ->
            val fresh = readBabiesLocked(current)
            // Removed ids come only from the list in memory, so a baby known only to the cache is
            // not reported here.
            val removed = babies.map { it.id } - fresh.map { it.id }.toSet()
            storage { saveFreshBabies(fresh, Ref.ObjectRef<Token>().apply { element = current }) }
            ClearRemovedScopes(this, current, removed)()
            ensureCurrent(current)
            babies = fresh
            babiesLoaded = true
            verifiedAccount = current.identity
            if (removed.isNotEmpty()) babyAccessRemoved(current.identity, removed)
            // The lost baby's selection is cleared without choosing another.
            if (current.babyId in removed) {
                token = Token(current.identity, null)
                selectionVersion++
                clearWindowLocked()
            }
            publishLocked()
        }
    }

    /**
     * An id not in the list is ignored. Selecting the baby already selected reloads it, since
     * selectLocked always builds a new Token.
     */
    suspend fun selectBaby(id: String) {
        operation { current ->
            if (babies.none { it.id == id }) return@operation
            selectLocked(Token(current.identity, id))
        }
    }

    /** Makes [next] current, shows its cached window at once, then loads it from the server. */
    private suspend fun selectLocked(next: Token) {
        // The new Token and version come first: from here any ensureCurrent on the previous Token
        // fails.
        token = next
        selectionVersion++
        clearWindowLocked()
        selectBabyStorage(next, requireNotNull(next.babyId))
        // Cached rows and outbox show at once; only cursor, hasMore, role and eligibility come
        // from the cached window, while bounds and index stay at the latest-window defaults that
        // the load below uses.
        val snapshot = storage { cache.load(next.offlineScope()) }
        snapshot.events.forEach { rows[it.id] = it }
        operations = snapshot.operations
        snapshot.window?.let { window ->
            cursor = window.cursor
            hasMore = window.hasMore
            role = window.role
            offlineEligible = window.offlineEligible
        }
        loading = true
        publishLocked()
        loadWindowLocked(next, null, 1)
    }

    /** The selection saved for [identity] in the cache, while it is the current identity. */
    suspend fun cachedSelectedBabyId(identity: CloudIdentity): String? =
        operation { current -> if (current.identity == identity) savedBabyId(current) else null }

    /**
     * Shows the babies, selection and window cached for this account before the server answers.
     * A [warm] restore leaves the state loading until a load or [finishWarmSyncIfIdle] ends it;
     * without [force], a list already read for this identity is kept.
     */
    suspend fun restoreCachedBabies(force: Boolean, warm: Boolean) {
        // Skipped without force once a server list is in memory, so a cached list never replaces a
        // fresher one.
        operation { current ->
            if (!force && babiesLoaded) return@operation
            val cached = storage(restoreCachedBabiesCached(current))?.let(::decodeBabies).orEmpty()
            val isolations = storage(restoreCachedBabiesIsolated(current)).map { it.babyId }.toSet()
            // A saved selection missing from the cached list is dropped, so the restore may end
            // with no baby selected even when babies exist.
            val saved = storage(restoreCachedBabiesSaved(current))?.takeIf { id -> cached.any { it.id == id } }
            // All three storage reads happen before this check; only then are fields replaced.
            ensureCurrent(current)
            babies = cached
            isolated = isolations
            // Unlike selectLocked no server load follows; the whole window, upper bound and index
            // included, comes from the cache.
            val next = Token(current.identity, saved)
            token = next
            selectionVersion++
            clearWindowLocked()
            if (saved != null) {
                val snapshot = storage { cache.load(next.offlineScope()) }
                snapshot.events.forEach { rows[it.id] = it }
                operations = snapshot.operations
                snapshot.window?.let { window ->
                    cursor = window.cursor
                    nextJson = window.nextJson
                    upperJson = window.upperJson
                    hasMore = window.hasMore
                    windowIndex = window.windowIndex
                    role = window.role
                    offlineEligible = window.offlineEligible
                }
            }
            // A warm restore stays loading so the screen waits for the server; otherwise the
            // cached state stands until the next load.
            loading = warm
            publishLocked()
        }
    }

    /** Ends a warm start's loading state when no other operation is running. */
    fun finishWarmSyncIfIdle() {
        // When any operation holds the lock this returns at once and changes nothing.
        if (!lock.tryLock()) return
        try {
            if (loading) {
                loading = false
                publishLocked()
            }
        } finally {
            lock.unlock()
        }
    }

    /** Reads the baby's row and the account's role again; false when that failed. */
    suspend fun refreshSharedBabyMetadata(babyId: String): Boolean = selected { current ->
        if (current.babyId != babyId) return@selected false
        // The whole list is read first to learn whether the baby is still visible before its role
        // is asked for.
        val fresh = readBabiesLocked(current)
        // A baby missing from the list has its scope cleared and the list updated; the denial then
        // makes operation isolate it and publish FORBIDDEN, and the call returns false.
        if (fresh.none { it.id == babyId }) {
            requireAccessClearScope(current)()
            babies = fresh
            throw PermissionDenied(false)
        }
        val (baby, verifiedRole) = readRoleLocked(current)
        babies = fresh.map { if (it.id == baby.id) baby else it }
        role = verifiedRole
        // Eligibility follows the verified role by the same rule as loadWindowLocked.
        offlineEligible = verifiedRole in WRITERS
        requireAccessSave(babies, current, current.window())()
        publishLocked()
        true
    } ?: false

    // ---- the event window ---------------------------------------------------------------------

    /** Reloads the babies and the selected window, then replays queued writes. */
    internal suspend fun refresh(expected: AuthState.SignedIn? = null) {
        // With an expected signed-in state, a gateway now on another user, generation or session
        // makes this a no-op.
        if (expected != null && gateway.identity() != CloudIdentity(expected.userId, expected.generation, expected.sessionId)) return
        loadBabies(force = true)
        // Replay runs in its own operation after the forced load, so the queued writes are sent
        // against the freshly loaded window.
        retryPending()
    }

    /** A baby's statistics over the last [days] days beside the days before, for the identity that asked. */
    internal suspend fun loadStats(expected: AuthState.SignedIn, babyId: String, days: Int): BasicStats {
        // Throws SCOPE_RESET rather than returning; it takes no lock and reads through a new
        // StatsRepository, so the window state is untouched.
        if (gateway.identity() != CloudIdentity(expected.userId, expected.generation, expected.sessionId)) throw CloudException(CloudFailure.SCOPE_RESET)
        return StatsRepository(gateway).loadWithComparison(babyId, days)
    }

    /** Reads the changes since the window's cursor, tombstones included, into the window. */
    suspend fun refreshChanges() {
        selected { current -> refreshChangesLocked(current) }
    }

    private suspend fun refreshChangesLocked(current: Token) {
        // Without a loaded window there is no cursor to read from, so the whole window is loaded
        // instead.
        if (!windowLoaded) return loadWindowLocked(current, upperJson, windowIndex)
        val changed = mutableListOf<CloudEvent>()
        var after = cursor
        var pages = 0
        // Each page continues from the change key of its last row; a short page ends the loop.
        // Example: pages of 100, 100 and 40 give 240 changes with pages at 2, while ten full pages
        // leave pages at 10.
        do {
            val page = readChangesLocked(current, after)
            changed += page
            after = page.lastOrNull()?.let(::changeKey) ?: after
        } while (page.size == PAGE_SIZE && ++pages < MAX_CHANGE_PAGES)
        // Too many changes to apply one by one: the window is read again instead.
        if (pages == MAX_CHANGE_PAGES) return loadWindowLocked(current, upperJson, windowIndex)
        // A change is kept only while live and within the window's bounds; a tombstone or a row
        // that moved outside is removed. A change to the open sleep clears it until it is found
        // again.
        for (event in changed) {
            if (!event.deleted && inWindow(event)) rows[event.id] = event else rows.remove(event.id)
            if (event.id == openSleep?.id) openSleep = null
        }
        // Only the latest window recomputes the open sleep from its rows; when no row is open, the
        // value left by the loop above stays.
        if (windowIndex == 1) {
            openSleep = rows.values.filter(::isOpenSleep).maxByOrNull { it.timestamp } ?: openSleep
        }
        // The cursor advances only after every change was applied, so a failure above leaves it
        // where it was.
        cursor = after
        offline = false
        error = null
        if (changed.any { it.type == "vaccine" }) vaccineChanges.value++
        storage { saveSelectedWindow(current, access(), null) }
        publishLocked()
    }

    suspend fun loadNextPage() {
        // Nothing happens without older rows; the next window's upper bound is the exclusive key
        // of the current oldest row.
        selected { current -> if (hasMore) loadWindowLocked(current, nextJson, windowIndex + 1) }
    }

    suspend fun returnToLatestWindow() {
        selected { current -> loadWindowLocked(current, null, 1) }
    }

    /** Shows the window that starts at the event and returns it, or null when it is not readable. */
    suspend fun focusEventWindow(eventId: String): CloudEvent? = selected { current ->
        rows[eventId]?.let { return@selected it }
        // A tombstone or an event the account cannot see gives null without changing the window.
        val event = readEventLocked(current, eventId)?.takeUnless { it.deleted } ?: return@selected null
        // The upper bound includes the event, so it becomes the newest row; an index of at least 2
        // marks the window as not the latest, which turns off open-sleep tracking.
        loadWindowLocked(current, keyset(event, inclusive = true), maxOf(2, windowIndex))
        rows[eventId]
    }

    /** An event of the selected baby, from the window or else from the server. */
    suspend fun loadEventDetails(eventId: String): CloudEvent? = selected { current ->
        rows[eventId] ?: readEventLocked(current, eventId)
    }

    private suspend fun loadWindowLocked(current: Token, upper: String?, index: Int) {
        loading = true
        publishLocked()
        // A denial while reading the role first runs requireAccessBabyClearScope for the Token,
        // then is rethrown so operation isolates the baby.
        val (baby, verifiedRole) = try {
            readRoleLocked(current)
        } catch (denied: PermissionDenied) {
            requireAccessBabyClearScope(current)()
            throw denied
        }
        // One row more than a page is read and its presence sets hasMore. Example: 101 rows show
        // 100 and set hasMore; 60 rows show all 60 with hasMore false.
        val read = readPageLocked(current, upper)
        val page = read.take(PAGE_SIZE)
        ensureCurrent(current)
        babies = babies.map { if (it.id == baby.id) baby else it }
        // The window is replaced, not merged: rows outside the new page disappear.
        rows.clear()
        page.forEach { rows[it.id] = it }
        role = verifiedRole
        offlineEligible = verifiedRole in WRITERS
        hasMore = read.size > PAGE_SIZE
        windowIndex = index
        upperJson = upper
        // Exclusive of the oldest shown row, so the next page starts just below it; null for an
        // empty page.
        nextJson = page.lastOrNull()?.let { keyset(it, inclusive = false) }
        // The row with the newest updated_at becomes the cursor, so a change read picks up only
        // later edits.
        cursor = page.maxWithOrNull(RefreshChangesIdComparator(RefreshChangesUpdatedAtComparator()))?.let(::changeKey)
        // Latest window only: an open sleep in the page, else one asked from the server when older
        // rows exist, else none.
        openSleep = if (index == 1) page.filter(::isOpenSleep).maxByOrNull { it.timestamp } ?: if (hasMore) readOpenSleepLocked(current) else null else null
        openSleepKnown = index == 1
        windowLoaded = true
        // A successful load proves access again, so the baby leaves isolation.
        isolated = isolated - requireNotNull(current.babyId)
        storage { saveSelectedWindow(current, access(), null) }
        loading = false
        offline = false
        error = null
        publishLocked()
    }

    /**
     * Keys compare by timestamp, then by id as a string. The lower bound applies only while older
     * rows exist, since the last page reaches the oldest event. Example: an inclusive upper
     * (10:00, m) accepts (10:00, m) but not (10:00, n).
     */
    private fun inWindow(event: CloudEvent): Boolean {
        val key = event.timestamp to event.id
        val upper = upperJson?.let(::parseKeyset)
        val belowUpper = upper == null || compareKeys(key, upper.first).let { if (upper.second) it <= 0 else it < 0 }
        val lower = nextJson?.let(::parseKeyset)?.first
        return belowUpper && (!hasMore || lower == null || compareKeys(key, lower) >= 0)
    }

    /**
     * Does not suspend: while an operation holds the lock only the published copy loses its error,
     * and the private error field is left as it is.
     */
    fun clearError() {
        if (!lock.tryLock()) {
            mutableState.value = mutableState.value.copy(error = null)
            return
        }
        try {
            error = null
            // With no token the state stays as the reset published it.
            if (token != null) publishLocked()
        } finally {
            lock.unlock()
        }
    }

    suspend fun markConnectivityLost() {
        // Waits for the lock like any operation, so it lands after whichever one is running.
        operation {
            offline = true
            publishLocked()
        }
    }

    // ---- snapshots ------------------------------------------------------------------------------

    /** The events of one local day, newest first; truncated when the day holds more than a page. */
    internal suspend fun loadDaySnapshot(babyId: String, day: LocalDate, zone: ZoneId): DayReadSnapshot? = selected { current ->
        if (current.babyId != babyId) return@selected null
        // Day bounds come from the zone, so a day with a daylight-saving change spans 23 or 25
        // hours.
        val start = day.atStartOfDay(zone).toInstant()
        val end = day.plusDays(1).atStartOfDay(zone).toInstant()
        val events = readStatWindowLocked(current, start, end)
            .ordered(DaySnapshotIdComparator(DaySnapshotTimestampComparator()))
        // A full page means more events may exist, so the snapshot is marked truncated.
        DayReadSnapshot(events, events.size == PAGE_SIZE)
    }

    /** The newest growth records (measurements, vaccines, milestones). */
    internal suspend fun loadGrowthSnapshot(babyId: String): GrowthHistoryPage? = selected { current ->
        if (current.babyId != babyId) return@selected null
        // No before key, so the newest records come first.
        val events = readTypedLocked(current, growthRecordTypes, null, GROWTH_PAGE, "")
            .ordered(GrowthSnapshotIdComparator(GrowthSnapshotTimestampComparator()))
        GrowthHistoryPage(events, events.size == GROWTH_PAGE)
    }

    /** One page of growth records older than [before]. */
    internal suspend fun loadGrowthPage(babyId: String, before: CloudEvent?, limit: Int): GrowthHistoryPage? = selected { current ->
        if (current.babyId != babyId || limit !in 1..GROWTH_PAGE) return@selected null
        val events = readTypedLocked(current, growthRecordTypes, before, limit, "")
            .ordered(GrowthPageIdComparator(GrowthPageTimestampComparator()))
        GrowthHistoryPage(events, events.size == limit)
    }

    /** Medication records from [start] (inclusive) to [end] (exclusive). */
    internal suspend fun loadMedicationTodaySnapshot(babyId: String, start: Instant, end: Instant): DayReadSnapshot? = selected { current ->
        if (current.babyId != babyId || !start.isBefore(end)) return@selected null
        // Query filters for timestamp at or after start and before end, with each instant
        // URL-encoded.
        val range = "&timestamp=gte.${encode(start.toString())}&timestamp=lt.${encode(end.toString())}"
        val events = readTypedLocked(current, setOf("medication"), null, PAGE_SIZE, range)
            .ordered(MedicationTodayIdComparator(MedicationTodayTimestampComparator()))
        // Rows are checked against the range asked for; any row outside it makes the reply
        // invalid.
        if (events.any { it.timestamp < start || it.timestamp >= end }) invalid()
        DayReadSnapshot(events, events.size == PAGE_SIZE)
    }

    /** Keeps the vaccine plans last read for the scope, while that scope is current. */
    fun rememberVaccinePlans(identity: CloudIdentity, babyId: String, selectionVersion: Long, plans: List<JsonObject>) {
        val current = token ?: return
        // All three must match, so plans read for an earlier selection of the same baby are
        // dropped.
        if (current.identity != identity || current.babyId != babyId || this.selectionVersion != selectionVersion) return
        vaccinePlans = current to plans
    }

    // ---- writes ---------------------------------------------------------------------------------

    suspend fun create(draft: CoreEventDraft, stableEventId: String): Boolean = selected(write = true) { current ->
        val local = draft.event(requireNotNull(current.babyId), current.identity.userId, clock.instant(), id = stableEventId)
        // The caller's stable id becomes the event id, so a retry with the same id targets the
        // same row.
        submitLocked(current, "create", local, null, null)
    } ?: false

    /** Creates the event, or confirms that an earlier attempt with the same id already landed. */
    suspend fun createOrConfirm(draft: CoreEventDraft, id: String): Boolean = selected(write = true) { current ->
        val local = draft.event(requireNotNull(current.babyId), current.identity.userId, clock.instant(), id = id)
        // An existing row with this id means an earlier attempt landed: it confirms only when live
        // and with the same submitted content, else CONFLICT. Confirming sends nothing and changes
        // no local state.
        val existing = readEventLocked(current, local.id)
        if (existing == null) return@selected submitLocked(current, "create", local, null, null)
        if (existing.deleted || !sameSubmittedUserContent(local, existing)) throw CloudException(CloudFailure.CONFLICT)
        true
    } ?: false

    suspend fun edit(original: CloudEvent, draft: CoreEventDraft): Boolean = selected(write = true) { current ->
        val local = draft.event(requireNotNull(current.babyId), current.identity.userId, clock.instant(), base = original)
        // The original's version is the expected version, so the server accepts the change only
        // while the row has not moved on.
        submitLocked(current, "update", local, original, original.version)
    } ?: false

    suspend fun delete(event: CloudEvent): Boolean = selected(write = true) { current -> deleteLocked(current, event, true) } ?: false

    /** Deletes exactly this version, online, and never merges with a queued write. */
    suspend fun deleteExact(event: CloudEvent): Boolean = selected(write = true) { current -> deleteLocked(current, event, false) } ?: false

    suspend fun restore(event: CloudEvent): Boolean = selected(write = true) { current -> restoreLocked(current, event, true) } ?: false

    /** Restores exactly this deleted version, online, and never merges with a queued write. */
    suspend fun restoreExact(event: CloudEvent): Boolean = selected(write = true) { current -> restoreLocked(current, event, false) } ?: false

    /** Undoes a create: drops it while still queued, otherwise deletes it. */
    suspend fun restoreCreate(eventId: String): Boolean = selected(write = true) { current ->
        val queued = operations.lastOrNull { it.eventId == eventId }
        // Only a create never sent can be dropped silently; one already attempted may have reached
        // the server, so it goes through deleteLocked.
        if (queued?.kind == "create" && !queued.attempted && queued.state == QUEUED) {
            dropLocked(current, queued)
            return@selected true
        }
        // An event not in the window cannot be undone here and fails with CONFLICT.
        deleteLocked(current, rows[eventId] ?: throw CloudException(CloudFailure.CONFLICT), true)
    } ?: false

    /** Undoes a delete: drops it while still queued, otherwise restores the tombstone. */
    suspend fun undo(eventId: String): Boolean = selected(write = true) { current ->
        val queued = operations.lastOrNull { it.eventId == eventId }
        // A queued delete is dropped whether or not it was attempted before.
        if (queued?.kind == "delete" && queued.state == QUEUED) {
            dropLocked(current, queued)
            return@selected true
        }
        restoreLocked(current, deletedRows[eventId] ?: throw CloudException(CloudFailure.CONFLICT), true)
    } ?: false

    private suspend fun deleteLocked(current: Token, event: CloudEvent, mergeQueued: Boolean): Boolean {
        // The tombstone is the event's raw JSON with deleted_at set to the clock's now.
        val local = CloudEvent(JsonObject(event.raw + ("deleted_at" to JsonPrimitive(clock.instant().toString()))))
        // The exact variants pass mergeQueued false, which also forbids queuing offline: a network
        // failure then surfaces as NETWORK.
        return submitLocked(current, "delete", local, event, event.version, mergeQueued, offlineAllowed = mergeQueued)
    }

    private suspend fun restoreLocked(current: Token, event: CloudEvent, mergeQueued: Boolean): Boolean {
        // Restoring sets deleted_at to JSON null over the tombstone's raw JSON.
        val local = CloudEvent(JsonObject(event.raw + ("deleted_at" to JsonNull)))
        return submitLocked(current, "restore", local, event, event.version, mergeQueued, offlineAllowed = mergeQueued)
    }

    /**
     * Sends one write. A confirmed write updates the window; a network failure queues it when the
     * window allows offline writes; a conflict keeps it in the outbox with the server's row for
     * the user to resolve.
     */
    private suspend fun submitLocked(
        current: Token,
        kind: String,
        local: CloudEvent,
        base: CloudEvent?,
        expectedVersion: Long?,
        mergeQueued: Boolean = true,
        offlineAllowed: Boolean = true,
    ): Boolean {
        // Checked in this order: isolation first, then role, then that the event belongs to the
        // selected baby.
        if (requireNotNull(current.babyId) in isolated) throw CloudException(CloudFailure.VERIFICATION_REQUIRED)
        if (role !in WRITERS || local.babyId != current.babyId) throw CloudException(CloudFailure.FORBIDDEN)
        // A write for an event already in the outbox is never sent alone: it folds into the queued
        // row, which must still be QUEUED, and then the whole queue replays.
        operations.lastOrNull { it.eventId == local.id }?.let { queued ->
            if (!mergeQueued || queued.state != QUEUED) throw CloudException(CloudFailure.CONFLICT)
            val merged = merge(queued, kind, local)
            if (merged == null) dropLocked(current, queued) else saveOperationLocked(current, merged)
            replayLocked(current)
            publishLocked()
            // True even when the replay stopped on a network failure; the merged write stays
            // queued.
            return true
        }
        val operation = outbox(current, kind, local, base, expectedVersion)
        return when (val outcome = sendLocked(current, operation)) {
            is Outcome.Confirmed -> {
                applyLocked(outcome.event)
                storage { saveSelectedWindow(current, access(), null) }
                offline = false
                error = null
                publishLocked()
                babiesMutated(current.identity, listOf(local.babyId))
                true
            }
            Outcome.Network -> {
                // Queuing needs both the caller's permission and an eligible window; otherwise the
                // network failure reaches the caller.
                if (!offlineAllowed || !offlineEligible) throw CloudException(CloudFailure.NETWORK)
                // attempted marks that the request may have reached the server; a later conflict
                // on it becomes UNKNOWN rather than CONFLICT.
                saveOperationLocked(current, operation.copy(attempted = true))
                offline = true
                publishLocked()
                true
            }
            is Outcome.Conflict -> {
                // The conflict is kept for review only in an eligible window; the caller gets
                // CONFLICT either way.
                if (offlineEligible && offlineAllowed) {
                    saveOperationLocked(current, operation.copy(state = CONFLICT, remoteJson = outcome.remote?.raw?.toString()))
                }
                throw CloudException(CloudFailure.CONFLICT)
            }
            Outcome.Rejected -> throw CloudException(CloudFailure.REJECTED)
        }
    }

    /**
     * Folds a new write into the still-queued one for the same event: an edit replaces its
     * content, a delete of a queued create or a restore of a queued delete cancels it (null).
     */
    private fun merge(queued: CloudOutboxEntity, kind: String, local: CloudEvent): CloudOutboxEntity? = when {
        // Examples: an edit of a queued create stays a create with the new content; a delete of an
        // unsent create or a restore of a queued delete cancels it; a delete of a queued update
        // keeps that update's expected version. A delete of an attempted create, or any other
        // pair, is a CONFLICT.
        kind == "update" && queued.kind in setOf("create", "update") -> rewire(queued.copy(localJson = local.raw.toString()))
        kind == "delete" && queued.kind == "create" && !queued.attempted -> null
        kind == "delete" && queued.kind == "update" -> rewire(queued.copy(kind = "delete", localJson = local.raw.toString()))
        kind == "restore" && queued.kind == "delete" -> null
        else -> throw CloudException(CloudFailure.CONFLICT)
    }

    /**
     * A new row with a random UUID and an empty route and body, which rewire fills in; it records
     * the selection that queued it and starts QUEUED and unattempted.
     */
    private fun outbox(current: Token, kind: String, local: CloudEvent, base: CloudEvent?, expectedVersion: Long?) =
        rewire(
            CloudOutboxEntity(
                environment, current.identity.userId, requireNotNull(current.babyId), UUID.randomUUID().toString(),
                local.id, kind, expectedVersion, selectionVersion, "", "", local.raw.toString(), base?.raw?.toString(),
                QUEUED, false, clock.millis(),
            ),
        )

    /** Computes the route and body that send the operation's local event. */
    private fun rewire(operation: CloudOutboxEntity): CloudOutboxEntity {
        // Deletes and restores need an expected version and throw without one; creates and updates
        // go to the atomic save RPC with whatever version they carry.
        val local = event(operation.localJson)
        return when (operation.kind) {
            "delete" -> operation.copy(
                route = sharedDeletePath(local.babyId, local.id, requireNotNull(operation.expectedVersion)),
                body = sharedDeleteBody(clock.instant()),
            )
            "restore" -> operation.copy(
                route = "/rest/v1/rpc/restore_baby_event_if_version",
                body = sharedRestoreBody(local.id, requireNotNull(operation.expectedVersion), local),
            )
            else -> operation.copy(
                route = "/rest/v1/rpc/save_android_baby_events_atomically",
                body = sharedSingleBabySaveBody(local, operation.expectedVersion),
            )
        }
    }

    /**
     * Sends the operation and reads the row back: only a row that shows this actor's change at the
     * next version confirms it. A row that vanished after the write means access was lost.
     */
    private suspend fun sendLocked(current: Token, operation: CloudOutboxEntity): Outcome {
        // Deletes are PATCHes that ask for the row back; every other kind is a POST to its RPC
        // route.
        val headers = if (operation.kind == "delete") mapOf("Prefer" to "return=representation") else emptyMap()
        try {
            requestLocked(current, HttpCall(if (operation.kind == "delete") "PATCH" else "POST", operation.route, headers, operation.body))
        } catch (failure: CloudException) {
            when (failure.failure) {
                CloudFailure.NETWORK -> return Outcome.Network
                CloudFailure.FORBIDDEN -> throw PermissionDenied(false, operation.id)
                // A CONFLICT from the request is not final: the read-back decides, since an
                // earlier attempt may already have landed this same change.
                CloudFailure.CONFLICT -> Unit
                else -> return Outcome.Rejected
            }
        }
        val actual = try {
            readEventLocked(current, operation.eventId)
        } catch (failure: CloudException) {
            if (failure.failure == CloudFailure.NETWORK) return Outcome.Network
            throw failure
        } ?: throw PermissionDenied(true, operation.id)
        // Any mismatch between the read-back row and the expected change yields Conflict with the
        // server's row.
        val confirmed = confirmedSharedMutation(
            operation.eventId,
            operation.expectedVersion,
            current.identity.userId,
            operation.kind,
            event(operation.localJson),
            actual,
        )
        return if (confirmed) Outcome.Confirmed(actual) else Outcome.Conflict(actual)
    }

    /**
     * A tombstone leaves the window and joins deletedRows; a live row leaves deletedRows and
     * enters the window only within its bounds.
     */
    private fun applyLocked(event: CloudEvent) {
        if (event.deleted) {
            rows.remove(event.id)
            deletedRows[event.id] = event
        } else {
            deletedRows.remove(event.id)
            if (inWindow(event)) rows[event.id] = event
        }
        // A live open sleep becomes the latest window's open sleep; a closed or deleted version of
        // it clears it.
        if (isOpenSleep(event) && windowIndex == 1) openSleep = event
        else if (event.id == openSleep?.id) openSleep = null
    }

    private suspend fun saveOperationLocked(current: Token, operation: CloudOutboxEntity) {
        // The cache save comes first, so when it throws the list in memory keeps the old entry;
        // the saved row replaces any row with the same id and moves to the end.
        storage { cache.save(current.offlineScope(), rows.values.toList(), current.window(), operation) }
        operations = operations.filterNot { it.id == operation.id } + operation
    }

    private suspend fun dropLocked(current: Token, operation: CloudOutboxEntity) {
        // The completed id removes the row from the cache together with the current window; unlike
        // saveOperationLocked this publishes.
        storage { cache.save(current.offlineScope(), rows.values.toList(), current.window(), completedId = operation.id) }
        operations = operations.filterNot { it.id == operation.id }
        publishLocked()
    }

    /** Replays the queued operations oldest first, stopping at the first network failure. */
    private suspend fun replayLocked(current: Token) {
        // Only QUEUED rows are sent; conflicted, unknown and rejected rows wait for the user.
        for (queued in operations.filter { it.state == QUEUED }.sortedWith(resolveUsingMineComparator())) {
            when (val outcome = sendLocked(current, queued)) {
                is Outcome.Confirmed -> {
                    applyLocked(outcome.event)
                    operations = operations.filterNot { it.id == queued.id }
                    storage { cache.save(current.offlineScope(), rows.values.toList(), current.window(), completedId = queued.id) }
                    babiesMutated(current.identity, listOf(requireNotNull(current.babyId)))
                }
                Outcome.Network -> {
                    // The first network failure marks its row attempted and stops; later rows keep
                    // their state.
                    saveOperationLocked(current, queued.copy(attempted = true))
                    offline = true
                    return
                }
                is Outcome.Conflict -> saveOperationLocked(
                    current,
                    queued.copy(state = if (queued.attempted) UNKNOWN else CONFLICT, remoteJson = outcome.remote?.raw?.toString()),
                )
                Outcome.Rejected -> saveOperationLocked(current, queued.copy(state = REJECTED))
            }
        }
        // Reached only when the loop went through without a network failure.
        offline = false
    }

    /** Sends the queued writes of the selected baby. */
    suspend fun retryPending() {
        selected(write = true) { current ->
            if (operations.none { it.state == QUEUED }) return@selected
            replayLocked(current)
            publishLocked()
        }
    }

    /** Sends the writes whose outcome is unknown again, then replays and refreshes. */
    suspend fun retry() {
        // UNKNOWN rows go back to QUEUED in one write operation; retryPending and refreshChanges
        // each take the locks again, so another operation may run in between.
        clearError()
        selected(write = true) { current ->
            operations.filter { it.state == UNKNOWN }.forEach { saveOperationLocked(current, it.copy(state = QUEUED, attempted = false)) }
        }
        retryPending()
        refreshChanges()
    }

    suspend fun discardPending(id: String) {
        selected(write = true) { current -> operations.firstOrNull { it.id == id }?.let { dropLocked(current, it) } }
    }

    /** Drops the pending write and keeps the server's row it conflicted with. */
    suspend fun useServerVersion(id: String) {
        selected(write = true) { current ->
            val pending = operations.firstOrNull { it.id == id && it.state != QUEUED } ?: return@selected
            val remote = pending.remoteJson?.let(::event) ?: readEventLocked(current, pending.eventId)
            remote?.let(::applyLocked) ?: rows.remove(pending.eventId)
            dropLocked(current, pending)
        }
    }

    /**
     * Sends the pending write again over the server version the user reviewed. A server row that
     * moved on since then, or a deletion under an edit, stays a conflict.
     */
    suspend fun resolveUsingMine(id: String, reviewedVersion: Long) {
        selected(write = true) { current ->
            val pending = operations.firstOrNull { it.id == id && it.state in setOf(CONFLICT, UNKNOWN) } ?: return@selected
            val remote = pending.remoteJson?.let(::event)
            // The reviewed version must match the stored server row. Example: the user reviewed
            // version 7 while version 8 is stored, so the call fails with CONFLICT.
            if (remote == null || remote.version != reviewedVersion) throw CloudException(CloudFailure.CONFLICT)
            // A delete whose server row is already deleted has nothing left to send.
            if (pending.kind == "delete" && remote.deleted) {
                applyLocked(remote)
                return@selected dropLocked(current, pending)
            }
            // Only a restore may go over a deleted server row; an edit or create over a tombstone,
            // or a restore over a live row, stays a conflict.
            if (remote.deleted != (pending.kind == "restore")) throw CloudException(CloudFailure.CONFLICT)
            // A create that conflicted means the row exists, so it is sent again as an update at
            // the reviewed version.
            val kind = if (pending.kind == "create") "update" else pending.kind
            saveOperationLocked(
                current,
                rewire(pending.copy(kind = kind, expectedVersion = reviewedVersion, state = QUEUED, attempted = false, remoteJson = null)),
            )
            replayLocked(current)
            publishLocked()
        }
    }

    /** Whether the event can be opened for editing in the current window. */
    fun canEdit(event: CloudEvent): Boolean {
        // Reads the published state without the lock. Owners and admins may edit any event, others
        // only their own; the exact version must be in the window or have a write pending, with no
        // unresolved write for it.
        val current = state.value
        return current.canWrite && !current.requiresVerification && event.editable &&
            event.babyId == current.selectedBabyId &&
            (current.role in setOf("owner", "admin") || event.raw.text("recorded_by_user_id") == gateway.identity()?.userId) &&
            (current.events.any { it.id == event.id && it.version == event.version } ||
                current.pendingOperations.any { it.eventId == event.id }) &&
            current.pendingOperations.none { it.eventId == event.id && it.state != OfflineOperationState.QUEUED } &&
            (!current.offline || current.offlineEligible)
    }

    /** Whether the event is this session's deletion that may still be undone. */
    fun canRestore(event: CloudEvent): Boolean {
        // Only a version this session deleted, as found in deletedEvents, with the same
        // owner-or-author rule as canEdit.
        val current = state.value
        return current.canWrite && !current.requiresVerification &&
            current.deletedEvents.any { it.id == event.id && it.version == event.version } &&
            (current.role in setOf("owner", "admin") || event.raw.text("recorded_by_user_id") == gateway.identity()?.userId)
    }

    // ---- nursing timer --------------------------------------------------------------------------

    private fun timerScopeCurrent(scope: NursingTimerScope): Boolean {
        // Compares user and generation, not session, and reads the published selection without the
        // lock.
        val identity = gateway.identity() ?: return false
        return identity.userId == scope.userId && identity.generation == scope.generation &&
            state.value.selectedBabyId == scope.babyId
    }

    fun loadTimer(scope: NursingTimerScope): NursingTimerState? =
        if (timerScopeCurrent(scope)) timers.load(scope.userId, scope.babyId) else null

    /** Replaces the stored timer only while it still equals [expected] (null: none stored). */
    fun saveTimer(scope: NursingTimerScope, expected: NursingTimerState?, value: NursingTimerState?): Boolean {
        // With an expected value the store replaces only that value; with none the save succeeds
        // only when no timer is stored.
        if (!timerScopeCurrent(scope)) return false
        if (expected != null) return timers.saveIfUnchanged(NursingTimerSaveTarget(scope, expected), value) { timerScopeCurrent(scope) }
        if (timers.load(scope.userId, scope.babyId) != null) return false
        return timers.saveIfCurrent(scope, value) { timerScopeCurrent(scope) }
    }

    /** Clears the nursing timer that an accepted new feeding was taken from, while its scope is current. */
    fun clearedSave(plan: TimerClearSavePlan): Boolean =
        completeNursingTimerSave(true, plan.draft, plan.eventId, plan.original, plan.target, timers) {
            // The plan's target counts only while its scope is current; otherwise null is handed
            // on.
            plan.target?.scope?.takeIf(::timerScopeCurrent)
        }

    /**
     * Asks the timer store directly, without checking the gateway's identity or the selection.
     */
    internal fun hasRunningTimer(
current: AuthState.SignedIn, babyIds: List<String>): Boolean =
        timers.hasAccountTimer(current.userId, babyIds)

    // ---- account, rights and local data ---------------------------------------------------------

    suspend fun pendingCount(): Int = operation { current ->
        storage { cache.pendingCount(environment, current.identity.userId) } ?: 0
    } ?: 0

    internal fun acceptAccountPrivacy(user: AuthState.SignedIn) {
        // Binds cloud privacy consent to the user only while the gateway reports that same user.
        if (gateway.identity()?.userId != user.userId) throw CloudException(CloudFailure.SCOPE_RESET)
        privacy.bindCloudAccount(user.userId)
    }

    /**
     * Runs a rights action (deleting a baby or the account, or signing out) while no write or
     * replay can start, and only if the pending writes it discards are still the [pendingCount]
     * the user confirmed. Afterwards the baby's scope, or the whole account, is dropped locally.
     */
    suspend fun <T> withRightsBarrier(identity: CloudIdentity, babyId: String?, pendingCount: Int, action: suspend () -> T): T =
        barrier.withLock {
            // The count is read under lock after syncing the identity: a baby's cached outbox
            // size, or the account's total when no baby is given.
            val pending = lock.withLock {
                synchronizeIdentityLocked()
                if (token?.identity != identity) throw CloudException(CloudFailure.SCOPE_RESET)
                storage {
                    if (babyId == null) cache.pendingCount(environment, identity.userId) ?: 0
                    else cache.load(OfflineScope(environment, identity.userId, canonicalId(babyId))).operations.size
                }
            }
            // Example: the user confirmed 2 pending writes but a third was queued before barrier
            // was taken; 3 differs from 2, so CONFLICT and the action never runs.
            if (pending != pendingCount) throw CloudException(CloudFailure.CONFLICT)
            // The action runs holding barrier but not lock, so reads go on; if it throws, nothing
            // is cleared locally.
            val result = action()
            if (babyId == null) clearScope(identity) else forgetDeletedBaby(identity, canonicalId(babyId))
            result
        }

    /** Drops everything cached for the account; the state resets if it is the current one. */
    suspend fun clearScope(actor: CloudIdentity) {
        // Unlike operation, these lock directly without syncing the identity first.
        lock.withLock {
            storage { forgetAccount(actor) }
            // Matches by user id, so any session of that user resets the state.
            if (token?.identity?.userId == actor.userId) {
                resetLocked()
                mutableState.value = CloudState()
            }
        }
    }

    /** Clears the account's cache after the user confirmed it, then reads it again. */
    suspend fun clearConfirmedCache(identity: CloudIdentity) {
        val cleared = lock.withLock {
            try {
                // A stale cache step ends the call without resetting or reloading.
                storage { clearGuardedAccountCache(identity) }
            } catch (stale: StaleCloudStorage) {
                return@withLock false
            }
            resetLocked()
            mutableState.value = CloudState()
            true
        }
        // The reload runs after the lock is released, since Mutex is not reentrant and operation
        // takes it again.
        if (cleared) loadBabies()
    }

    /** Clears every account's cache of this environment, while [captured] is still the auth state. */
    internal suspend fun clearLocal(captured: AuthState) {
        // The cache step runs without the lock, guarded by the auth generation captured by the
        // caller.
        storage { cache.clearEnvironment(environment) { gateway.authGeneration() == captured.generation } }
        lock.withLock {
            resetLocked()
            mutableState.value = CloudState()
        }
    }

    suspend fun forgetDeletedAccount(identity: CloudIdentity) {
        // Same steps as clearScope: the state resets only when the current user is the deleted
        // one.
        lock.withLock {
            storage { forgetAccount(identity) }
            if (token?.identity?.userId == identity.userId) {
                resetLocked()
                mutableState.value = CloudState()
            }
        }
    }

    suspend fun forgetDeletedBaby(identity: CloudIdentity, babyId: String) {
        lock.withLock {
            storage { forgetCachedBaby(identity, babyId) }
            // The cache is cleared for any identity, but state changes only for the current one.
            val current = token ?: return@withLock
            if (current.identity != identity) return@withLock
            babies = babies.filterNot { it.id == babyId }
            // When the deleted baby was selected the selection clears without choosing another.
            if (current.babyId == babyId) {
                token = Token(identity, null)
                selectionVersion++
                clearWindowLocked()
            }
            publishLocked()
        }
    }

    // ---- sign-in through the gateway ------------------------------------------------------------

    suspend fun sendPhoneCode(phone: String) = gateway.sendPhoneCode(phone)
    /**
     * These call the gateway directly, without the lock; the repository sees the new identity
     * through the identity stream and the next operation's sync.
     */
    suspend fun loginWithPhoneCode(phone: String, code: String) = gateway.loginWithPhoneCode(phone, code)
    suspend fun registerWithPhoneCode(phone: String, code: String, password: String) =
        gateway.registerWithPhoneCode(phone, code, password)
    suspend fun loginWithPassword(phone: String, password: String) = gateway.loginWithPassword(phone, password)

    // ---- reads ----------------------------------------------------------------------------------

    private suspend fun requestLocked(current: Token, call: HttpCall): JsonElement {
        // ensureCurrent runs before the call, after a failed call and after the reply, so a scope
        // change during the call wins over its outcome.
        ensureCurrent(current)
        val reply = try {
            gateway.call(call, current.identity)
        } catch (error: CancellationException) {
            throw error
        } catch (error: AuthException) {
            ensureCurrent(current)
            throw CloudException(failureOf(error))
        } catch (error: Exception) {
            ensureCurrent(current)
            throw CloudException(CloudFailure.NETWORK)
        }
        ensureCurrent(current)
        // Examples: 403 or code 42501 gives FORBIDDEN, 409 or code 23505 gives CONFLICT, 408, 429
        // or a 5xx without a code gives NETWORK, and a 5xx that has a code gives REJECTED.
        if (reply.status !in 200..299) {
            val body = runCatching { Json.parseToJsonElement(reply.body).jsonObject }.getOrNull()
            val code = body?.text("code")
            throw CloudException(
                when {
                    code == "42501" || reply.status == 403 -> CloudFailure.FORBIDDEN
                    reply.status == 401 -> CloudFailure.AUTH_REQUIRED
                    reply.status == 409 || code == "23505" -> CloudFailure.CONFLICT
                    reply.status in setOf(408, 429) || reply.status >= 500 && code == null -> CloudFailure.NETWORK
                    else -> CloudFailure.REJECTED
                },
            )
        }
        // The size limit counts UTF-8 bytes; MAX_REPLY_BYTES is 4 MiB.
        if (reply.body.toByteArray(Charsets.UTF_8).size > MAX_REPLY_BYTES) invalid()
        // A blank body becomes JsonNull, which callers that expect an array treat as invalid.
        if (reply.body.isBlank()) return JsonNull
        return try { Json.parseToJsonElement(reply.body) } catch (error: Exception) { invalid() }
    }

    private suspend fun readBabiesLocked(current: Token): List<CloudBaby> {
        // More than 1000 babies, or a reply that is not an array, makes the reply invalid.
        val reply = requestLocked(current, HttpCall("POST", "/rest/v1/rpc/get_accessible_babies", body = "{}"))
        val babies = (reply as? JsonArray)?.let(::decodeBabies) ?: invalid()
        if (babies.size > 1000) invalid()
        return babies
    }

    private fun decodeBabies(raw: String): List<CloudBaby> = decodeBabies(Json.parseToJsonElement(raw).jsonArray)

    private fun decodeBabies(rows: JsonArray): List<CloudBaby> {
        val babies = try { rows.map { CloudBaby.decode(it.jsonObject) } } catch (error: Exception) { invalid() }
        // Duplicate baby ids make the whole list invalid.
        if (babies.map { it.id }.distinct().size != babies.size) invalid()
        return babies
    }

    /** The baby's row and the account's role on it; no visible row or membership is a denial. */
    private suspend fun readRoleLocked(current: Token): Pair<CloudBaby, String> {
        val babyId = requireNotNull(current.babyId)
        val userId = current.identity.userId
        // limit=2 lets a second matching row show up, and it is then rejected as invalid.
        val rows = requestLocked(current, HttpCall("GET", "/rest/v1/babies?id=eq.$babyId&select=*&limit=2")) as? JsonArray ?: invalid()
        if (rows.isEmpty()) throw PermissionDenied(false)
        val baby = decodeBabies(rows).singleOrNull()?.takeIf { it.id == babyId } ?: invalid()
        // The owner needs no membership row.
        if (baby.ownerId == userId) return baby to "owner"
        val members = requestLocked(
            current,
            HttpCall("GET", "/rest/v1/baby_members?baby_id=eq.$babyId&user_id=eq.$userId&select=baby_id,user_id,role&limit=2"),
        ) as? JsonArray ?: invalid()
        if (members.isEmpty()) throw PermissionDenied(false)
        val memberRole = members.singleOrNull()?.jsonObject?.text("role") ?: invalid()
        // A stored member role counts as admin; admin, caregiver and viewer are kept, and any
        // other role is invalid.
        return baby to when (memberRole) {
            "member" -> "admin"
            "admin", "caregiver", "viewer" -> memberRole
            else -> invalid()
        }
    }

    /** One window from [upper] down, with one row more than a page when older rows exist. */
    private suspend fun readPageLocked(current: Token, upper: String?): List<CloudEvent> {
        val bound = upper?.let(::parseKeyset)
        // Example: an exclusive bound (t, x) asks for rows older than t, or at t with an id below
        // x; an inclusive bound also admits x itself.
        val filter = bound?.let { (key, inclusive) ->
            "&or=" + encode("(timestamp.lt.${key.first},and(timestamp.eq.${key.first},id.${if (inclusive) "lte" else "lt"}.${key.second}))")
        }.orEmpty()
        val page = readEventsLocked(
            current,
            "/rest/v1/baby_events?select=*&baby_id=eq.${current.babyId}&deleted_at=is.null" +
                "&order=timestamp.desc,id.desc&limit=${PAGE_SIZE + 1}$filter",
        ).ordered(ReadPageIdComparator(ReadPageTimestampComparator()))
        // The server's rows are checked against the same bound and the page limit the query asked
        // for.
        if (page.size > PAGE_SIZE + 1 || page.any { it.deleted }) invalid()
        if (bound != null && page.any { compareKeys(it.timestamp to it.id, bound.first).let { c -> if (bound.second) c > 0 else c >= 0 } }) invalid()
        return page
    }

    private suspend fun readChangesLocked(current: Token, after: String?): List<CloudEvent> {
        // Only the cursor's key is used: the filter always asks for rows strictly after it.
        val key = after?.let(::parseKeyset)?.first
        val filter = key?.let { "&or=" + encode("(updated_at.gt.${it.first},and(updated_at.eq.${it.first},id.gt.${it.second}))") }.orEmpty()
        val comparator = RefreshChangesIdComparator(RefreshChangesUpdatedAtComparator())
        val page = readEventsLocked(
            current,
            "/rest/v1/baby_events?select=*&baby_id=eq.${current.babyId}&order=updated_at.asc,id.asc&limit=$PAGE_SIZE$filter",
        ).ordered(comparator)
        // No extra row is asked for here; a full page is what makes the caller read the next one.
        if (page.size > PAGE_SIZE) invalid()
        if (key != null && page.any { compareKeys(it.updatedAt to it.id, key) <= 0 }) invalid()
        return page
    }

    /** One event by id, tombstones included; null when the account cannot see it. */
    private suspend fun readEventLocked(current: Token, eventId: String): CloudEvent? {
        // Both the query and the reply check use the canonical id.
        val id = canonicalId(eventId)
        val events = readEventsLocked(current, "/rest/v1/baby_events?select=*&baby_id=eq.${current.babyId}&id=eq.$id&limit=2")
        if (events.size > 1 || events.any { it.id != id }) invalid()
        return events.singleOrNull()
    }

    private suspend fun readOpenSleepLocked(current: Token): CloudEvent? {
        // Asks only for the newest live sleep whose sleep_end is null.
        val events = readEventsLocked(
            current,
            "/rest/v1/baby_events?select=*&baby_id=eq.${current.babyId}&deleted_at=is.null&type=eq.sleep" +
                "&${encode("sleep_data->>sleep_end")}=is.null&order=timestamp.desc,id.desc&limit=1",
        )
        if (events.size > 1 || events.any { !isOpenSleep(it) }) invalid()
        return events.singleOrNull()
    }

    private suspend fun readTypedLocked(current: Token, types: Set<String>, before: CloudEvent?, limit: Int, extra: String): List<CloudEvent> {
        // The before key excludes the given event and everything at or above its timestamp and id.
        val filter = before?.let {
            "&or=" + encode("(timestamp.lt.${it.timestamp},and(timestamp.eq.${it.timestamp},id.lt.${it.id}))")
        }.orEmpty()
        // Types are sorted so the same set always builds the same query.
        val events = readEventsLocked(
            current,
            "/rest/v1/baby_events?select=*&baby_id=eq.${current.babyId}&type=in.(${types.sorted().joinToString(",")})" +
                "&deleted_at=is.null$extra&order=timestamp.desc,id.desc&limit=$limit$filter",
        )
        if (events.size > limit || events.any { it.deleted || it.type !in types }) invalid()
        return events
    }

    private suspend fun readStatWindowLocked(current: Token, start: Instant, end: Instant): List<CloudEvent> {
        // The RPC takes its arguments in a JSON body; the before keys are sent as null, so this
        // always reads the first page.
        val body = buildJsonObject {
            put("p_baby_id", current.babyId)
            put("p_start", start.toString())
            put("p_end", end.toString())
            put("p_limit", PAGE_SIZE)
            put("p_before_timestamp", JsonNull)
            put("p_before_id", JsonNull)
        }.toString()
        val events = decodeEvents(current, requestLocked(current, HttpCall("POST", "/rest/v1/rpc/get_android_stat_events_v1", body = body)))
        if (events.size > PAGE_SIZE || events.any { it.deleted }) invalid()
        return events
    }

    private suspend fun readEventsLocked(current: Token, path: String): List<CloudEvent> =
        decodeEvents(current, requestLocked(current, HttpCall("GET", path)))

    private fun decodeEvents(current: Token, reply: JsonElement): List<CloudEvent> {
        // A reply that is not an array, or a row that fails to decode, makes the reply invalid.
        val events = try { (reply as JsonArray).map { CloudEvent(it.jsonObject) } } catch (error: Exception) { invalid() }
        // Every row must belong to the selected baby and ids must be unique.
        if (events.any { it.babyId != current.babyId } || events.map { it.id }.distinct().size != events.size) invalid()
        return events
    }

    /** The list as the server sent it, which must already be strictly in the comparator's order. */
    private fun List<CloudEvent>.ordered(comparator: Comparator<CloudEvent>): List<CloudEvent> {
        // Strict order: two neighbours that compare equal also fail.
        if (zipWithNext().any { (left, right) -> comparator.compare(left, right) >= 0 }) invalid()
        return this
    }

    /**
     * Deleted sleeps never count as open.
     */
    private fun isOpenSleep(event: CloudEvent) = !event.deleted && event.type == "sleep" && event.data.text("sleep_end") == null

    private fun keyset(event: CloudEvent, inclusive: Boolean): String = buildJsonObject {
        put("timestamp", event.timestamp.toString())
        put("id", event.id)
        put("inclusive", inclusive)
    }.toString()

    /**
     * updated_at is stored under the timestamp name so parseKeyset reads both kinds of key.
     */
    private fun changeKey(event: CloudEvent): String = buildJsonObject {
        put("timestamp", event.updatedAt.toString())
        put("id", event.id)
        put("inclusive", false)
    }.toString()

    /**
     * A missing timestamp or id throws.
     */
    private fun parseKeyset(raw: String): Pair<Pair<Instant, String>, Boolean> {
        val value = Json.parseToJsonElement(raw).jsonObject
        return (Instant.parse(requireNotNull(value.text("timestamp"))) to requireNotNull(value.text("id"))) to
            (value.text("inclusive") == "true")
    }

    private fun compareKeys(left: Pair<Instant, String>, right: Pair<Instant, String>): Int =
        compareValuesBy(left, right, { it.first }, { it.second })

    private fun event(raw: String) = CloudEvent(Json.parseToJsonElement(raw).jsonObject)

    /**
     * Form encoding, as URLEncoder does, so a space becomes a plus sign.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

    private fun invalid(): Nothing = throw CloudException(CloudFailure.INVALID_RESPONSE)

    private companion object {
        // Also bounds the change pages, the day and medication snapshots and the stats read.
        const val PAGE_SIZE = 100
        const val GROWTH_PAGE = 200
        const val MAX_CHANGE_PAGES = 10
        const val MAX_REPLY_BYTES = 4_194_304
        // Viewers are missing here, so their windows are read-only and never offline-eligible.
        val WRITERS = setOf("owner", "admin", "caregiver")
        // The outbox stores states as enum names, so these strings are compared against that
        // column.
        val QUEUED = OfflineOperationState.QUEUED.name
        val UNKNOWN = OfflineOperationState.UNKNOWN.name
        val CONFLICT = OfflineOperationState.CONFLICT.name
        val REJECTED = OfflineOperationState.REJECTED.name
    }
}
