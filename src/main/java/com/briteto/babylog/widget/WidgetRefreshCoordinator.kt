/*
 * Coordinates widget data. Network reads and the cloud repository's state go into the snapshot and
 * instance stores under one mutex. Each widget's render state is then rebuilt from the stores, and
 * the Glance widgets are redrawn. Most entry points follow that order: change the stores on the IO
 * dispatcher, call publishRenderStates, then call redrawAllWidgets. Render and config flows are
 * made per widget id on first request, and only those ids are updated later. After a network read
 * the identity is checked again under the lock, so a read that ends after sign-out or an account
 * switch stores nothing.
 */
package com.briteto.babylog.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import androidx.glance.appwidget.updateAll
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.briteto.babylog.cloud.auth.AuthRepository
import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.data.CloudRepository
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CloudFailure
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.together.TogetherPreferenceStore
import com.briteto.babylog.cloud.together.TogetherSession
import com.briteto.babylog.privacy.PrivacyConsentStore
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Keeps the widgets' render states, instance configs and privacy settings. It follows the
 * repository's state and the auth state, refreshes one baby at a time over the scoped reader,
 * redraws the Glance widgets and runs the periodic refresh.
 */
class WidgetRefreshCoordinator internal constructor(
    private val context: Context,
    internal val environment: String,
    internal val cloudRepository: CloudRepository,
    private val auth: AuthRepository,
    private val privacyConsent: PrivacyConsentStore,
    private val togetherPreferences: TogetherPreferenceStore,
    private val scope: CoroutineScope,
    internal val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val now: () -> Instant = SessionNowProvider,
    private val zone: () -> ZoneId = SessionZoneProvider,
) {
    /** What of the auth and consent state decides what the widgets may show. */
    internal data class AuthObservationKey(
        val identity: CloudIdentity?,
        val generation: Long,
        val explicitLogout: Boolean,
        val recoveryHeld: Boolean,
        val accountReady: Boolean,
    )

    /** The parts of the repository state that widgets show; any change of them syncs the widgets. */
    internal data class RepoProjectionKey(
        val selectedBabyId: String?,
        val selectedBaby: String?,
        val babyIds: List<String>,
        val events: List<CloudEvent>,
        val deletedEvents: List<CloudEvent>,
        val pendingOperations: List<Pair<String, String>>,
        val openSleep: String?,
        val openSleepKnown: Boolean,
        val hasMore: Boolean,
        val loadedFrom: Instant?,
        val loading: Boolean,
        val requiresVerification: Boolean,
        val canWrite: Boolean,
        val windowIndex: Int,
        val error: CloudFailure?,
    )

    /**
     * Serialises store writes and the lookups of active widget ids. Network reads in
     * refreshSingleBabyScoped happen before it is taken.
     */
    internal val lock = Mutex()
    val instanceStore = WidgetInstanceStore(context, environment)
    internal val snapshotStore = WidgetSnapshotStore(context)
    private val privacyStore = WidgetPrivacyStore(context, environment)
    /**
     * Seeded from the stored settings at construction. updatePrivacySettings writes the store
     * first and this flow second.
     */
    private val mutablePrivacy = MutableStateFlow(privacyStore.read())
    val privacySettings: StateFlow<WidgetPrivacySettings> = mutablePrivacy.asStateFlow()
    private val reader = WidgetScopedBabyReader(cloudRepository.gateway)
    /**
     * Holds only ids for which renderStateFlow or instanceConfigFlow was called.
     * publishRenderStates updates just these ids, and onWidgetsDeleted removes them.
     */
    private val renderStates = ConcurrentHashMap<Int, MutableStateFlow<WidgetRenderState>>()
    private val configFlows = ConcurrentHashMap<Int, MutableStateFlow<WidgetInstanceConfig>>()
    private val started = AtomicBoolean(false)

    /** Follows the auth and consent state and the repository state for the life of [scope]; later calls do nothing. */
    fun start() {
        // compareAndSet lets only the first caller launch the collectors, even when several
        // threads call start at once.
        if (!started.compareAndSet(false, true)) return
        scope.launch {
            // The saved session is restored before the auth flow is first combined, so the first
            // key is built after that restore.
            restoreSession()
            var sequence = 0L
            // Every combined emission gets the next sequence number for the key builder.
            // distinctUntilChanged passes on only keys that differ from the previous one.
            combine(auth.state, privacyConsent.changes) { state, _ -> buildAuthObservationKey(this@WidgetRefreshCoordinator, state, sequence++) }
                .distinctUntilChanged()
                .collect { AuthChangeHandler(this@WidgetRefreshCoordinator)(it) }
        }
        scope.launch {
            // Runs beside the auth collector. Each distinct projection of the repository state
            // goes to RepoProjectionHandler.
            ProjectionFlow(cloudRepository.state).distinctUntilChanged().collect { RepoProjectionHandler(this@WidgetRefreshCoordinator)(it) }
        }
    }

    /** Restores the saved session, which a fresh process lacks; a failure leaves the auth state as it is. */
    internal suspend fun restoreSession() {
        // Cancellation is rethrown so a cancelled scope still stops the caller. Any other
        // exception is swallowed.
        try {
            auth.restore()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
        }
    }

    /**
     * The first call builds the flow from the stored config, or from a default config for the id
     * when none is stored. Later calls return the same flow.
     */
    fun renderStateFlow(appWidgetId: Int): StateFlow<WidgetRenderState> =
        renderStates.getOrPut(appWidgetId) { MutableStateFlow(renderStateFor(configFor(appWidgetId))) }

    internal fun instanceConfigFlow(appWidgetId: Int): StateFlow<WidgetInstanceConfig> =
        configFlows.getOrPut(appWidgetId) { MutableStateFlow(configFor(appWidgetId)) }

    /**
     * Unlike configFor, this returns null when the store has no config for the id.
     */
    internal fun instanceConfig(appWidgetId: Int): WidgetInstanceConfig? = instanceStore.get(appWidgetId)

    fun currentInstant(): Instant = now()

    fun currentZone(): ZoneId = zone()

    /** The kind of widget the system holds under this id, or null when it is none of the app's. */
    fun widgetKindOf(context: Context, appWidgetId: Int): WidgetKind? =
        when (AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId)?.provider?.className) {
            // Matches the provider's class name, so only this app's two receivers give a kind.
            BabyLogStatusWidgetReceiver::class.java.name -> WidgetKind.STATUS
            BabyLogQuickRecordWidgetReceiver::class.java.name -> WidgetKind.QUICK_RECORD
            else -> null
        }

    /** Saves the configure screen's choices for the signed-in account. */
    internal suspend fun applyWidgetConfig(
        context: Context,
        appWidgetId: Int,
        targetMode: WidgetTargetMode,
        pinnedBabyId: String?,
        kind: WidgetKind,
        cardType: QuickRecordCardType,
        cardPreferenceRevision: Int,
        boardRows: List<QuickRecordBoardRow>?,
    ) {
        // The pinned id is kept only in PINNED_BABY mode and is put in canonical form. Example: an
        // id passed with another target mode is stored as null.
        val pinned = pinnedBabyId?.takeIf { targetMode == WidgetTargetMode.PINNED_BABY }?.canonicalId()
        // accountHash ties the config to the current account, or stays null when no one is signed
        // in. cardType is forced to AUTO for status widgets, and missing board rows become five
        // AUTO rows.
        configureInstance(
            WidgetInstanceConfig(
                appWidgetId = appWidgetId,
                targetMode = targetMode,
                pinnedBabyId = pinned,
                accountHash = cloudRepository.gateway.identity()?.let { widgetHash(it.userId) },
                cardType = if (kind == WidgetKind.QUICK_RECORD) cardType else QuickRecordCardType.AUTO,
                boardRows = boardRows ?: QuickRecordBoardRow.DEFAULT_ROWS,
            ),
        )
    }

    /** Stores the config, reads a pinned baby and redraws; the periodic refresh runs from now on. */
    internal suspend fun configureInstance(config: WidgetInstanceConfig) {
        // The config is written under the lock. The config flow is updated afterwards, and only if
        // the widget already asked for it.
        lock.withLock { withContext(ioDispatcher) { instanceStore.put(config) } }
        configFlows[config.appWidgetId]?.value = config
        // KEEP in schedulePeriodicRefresh leaves a running schedule as it is.
        schedulePeriodicRefresh()
        val identity = cloudRepository.gateway.identity()
        // Following widgets need no read here. Only a pinned baby is read at once, and only when
        // there is an identity.
        if (identity != null && config.pinnedBabyId != null) refreshSingleBabyScoped(identity, config.pinnedBabyId)
        publishRenderStates()
        redrawAllWidgets()
    }

    /**
     * Saves the new settings at once. Stricter settings are applied to the stored snapshots; looser
     * ones need the data again, so every shown baby is read anew.
     */
    fun updatePrivacySettings(transform: (WidgetPrivacySettings) -> WidgetPrivacySettings) {
        // The new settings are stored and published synchronously, before any snapshot work, so
        // the settings screen sees them at once.
        val previous = mutablePrivacy.value
        val next = transform(previous)
        privacyStore.write(next)
        mutablePrivacy.value = next
        scope.launch {
            val identity = cloudRepository.gateway.identity()
            // With no identity neither branch runs, but the render states are still republished
            // and the widgets redrawn.
            if (identity != null && next.isStricterOrEqual(previous)) {
                withContext(ioDispatcher) { snapshotStore.reapplyPrivacy(environment, identity.userId, next) }
            } else if (identity != null) {
                runPeriodicRefresh()
            }
            publishRenderStates()
            redrawAllWidgets()
        }
    }

    /** The system's widget set changed: configs of gone widgets are dropped and the rest refreshed. */
    fun onWidgetInstancesChanged() {
        scope.launch {
            // The system's current ids are read under the lock. Configs of every other id are then
            // dropped on the IO dispatcher.
            val active = lock.withLock { activeWidgetIdsLocked() }
            withContext(ioDispatcher) { RetainWidgetInstances(this@WidgetRefreshCoordinator, active).invoke(this) }
            // The schedule is added only when widgets remain. runPeriodicRefresh runs either way
            // and, with no active widget, only republishes and redraws.
            if (active.isNotEmpty()) schedulePeriodicRefresh()
            runPeriodicRefresh()
        }
    }

    fun onWidgetsDeleted(appWidgetIds: IntArray) {
        appWidgetIds.forEach {
            // The flows are dropped at once on the calling thread. The stored configs are removed
            // later on the scope.
            renderStates.remove(it)
            configFlows.remove(it)
        }
        scope.launch { withContext(ioDispatcher) { removeDeletedWidgetInstances(this@WidgetRefreshCoordinator, appWidgetIds) } }
    }

    /** One provider has no widgets left; when neither has, the configs and the periodic refresh go too. */
    fun onWidgetProviderDisabled() {
        scope.launch {
            val active = lock.withLock { activeWidgetIdsLocked() }
            withContext(ioDispatcher) {
                // When no widget of either provider is left, every config is cleared. Otherwise
                // only the configs of the remaining ids are kept.
                if (active.isEmpty()) clearAllWidgetInstances() else RetainActiveWidgetInstances(this@WidgetRefreshCoordinator, active).invoke(this)
            }
            if (active.isEmpty()) WorkManager.getInstance(context).cancelUniqueWork(PERIODIC_REFRESH_WORK)
        }
    }

    /**
     * Reads every baby an active widget shows. DONE also covers signed-out and consent-less
     * states; RETRY means a read failed for a passing reason.
     */
    suspend fun runPeriodicRefresh(): WidgetRefreshOutcome {
        restoreSession()
        // An identity counts only when both cloud consents hold for its account.
        val identity = cloudRepository.gateway.identity()?.takeIf { accountReady(it.userId) }
        val active = lock.withLock { activeWidgetIdsLocked() }
        // With no ready account or no active widget, the widgets are redrawn from the stores and
        // DONE is returned, so the worker does not retry.
        if (identity == null || active.isEmpty()) {
            publishRenderStates()
            redrawAllWidgets()
            return WidgetRefreshOutcome.DONE
        }
        val hash = widgetHash(identity.userId)
        // Configs of ids that are no longer active are ignored.
        val configs = withContext(ioDispatcher) { loadWidgetConfigs(this@WidgetRefreshCoordinator) }.filter { it.appWidgetId in active }
        // A pinned config without an account hash counts as this account's. One saved under
        // another hash is skipped. Example: b1 pinned under this user's hash and b2 under another
        // hash give pinned = [b1].
        val pinned = configs.filter { it.targetMode == WidgetTargetMode.PINNED_BABY && (it.accountHash == null || it.accountHash == hash) }
            .mapNotNull { it.pinnedBabyId }
        // A widget without a config follows the current baby.
        val follows = active.any { id -> configs.none { it.appWidgetId == id && it.targetMode == WidgetTargetMode.PINNED_BABY } }
        // The repository's selection comes first. The cached selection is used when the repository
        // state has none.
        val current = if (follows) cloudRepository.state.value.selectedBabyId ?: cloudRepository.cachedSelectedBabyId(identity) else null
        // The together pair is read only when some widget follows, since a pinned widget never
        // shows it.
        val pair = if (follows) activeTogetherPointer(identity.userId)?.toList().orEmpty() else emptyList()
        var retry = false
        // distinct gives each baby one read. Example: pinned [a], current a and pair (a, c) read
        // a, then c, and only a is read with the window.
        for (babyId in (pinned + listOfNotNull(current) + pair).distinct()) {
            when (refreshSingleBabyScoped(identity, babyId, withWindow = babyId == current)) {
                // An auth failure clears this account's snapshots and ends the run, so the
                // remaining babies are not read.
                ScopedBabyReadOutcome.AuthRequired -> {
                    onAccountCleared(identity)
                    return WidgetRefreshOutcome.DONE
                }
                // A transient failure marks the run for RETRY, but the remaining babies are still
                // read.
                ScopedBabyReadOutcome.TransientFailure -> retry = true
                else -> Unit
            }
        }
        publishRenderStates()
        redrawAllWidgets()
        return if (retry) WidgetRefreshOutcome.RETRY else WidgetRefreshOutcome.DONE
    }

    /**
     * Does the same work as runPeriodicRefresh and drops the outcome.
     */
    suspend fun refreshAll() {
        runPeriodicRefresh()
    }

    /** Every account's widget data of this environment is dropped. */
    suspend fun onAccountCleared() {
        // The overload that takes an identity clears only that account.
        withContext(ioDispatcher) { snapshotStore.clearAll(environment) }
        publishRenderStates()
        redrawAllWidgets()
    }

    suspend fun onAccountCleared(identity: CloudIdentity) {
        // Only this account's snapshots go. The instance configs stay in the store.
        withContext(ioDispatcher) { snapshotStore.clearAccount(environment, identity.userId) }
        publishRenderStates()
        redrawAllWidgets()
    }

    suspend fun onSignedOut(identity: CloudIdentity) = onAccountCleared(identity)

    /**
     * A deleted baby is handled as lost access, so widgets pinned to it show the inaccessible
     * card.
     */
    suspend fun onBabyDeleted(identity: CloudIdentity, babyId: String) = onBabyAccessRemoved(identity, listOf(babyId))

    /** The babies' data goes, and widgets pinned to them show that they are no longer accessible. */
    suspend fun onBabyAccessRemoved(identity: CloudIdentity, babyIds: List<String>) {
        lock.withLock {
            withContext(ioDispatcher) {
                // For each baby the snapshot is cleared and pinned configs are marked
                // inaccessible, in the same locked IO step.
                babyIds.forEach { babyId ->
                    snapshotStore.clearBaby(environment, identity.userId, babyId)
                    instanceStore.markPinnedBabyAccessibility(widgetHash(identity.userId), babyId, true)
                }
            }
        }
        publishRenderStates()
        redrawAllWidgets()
    }

    /** A write changed these babies; the widgets that show them read them again. */
    fun onBabiesMutated(identity: CloudIdentity, babyIds: Collection<String>) {
        // Ids that fail canonicalId are dropped, and duplicates collapse in the set. The refresh
        // runs on the scope, so this returns at once.
        val targets = babyIds.mapNotNull { runCatching { it.canonicalId() }.getOrNull() }.toSet()
        scope.launch { applyBabiesMutation(identity, targets) }
    }

    fun onTogetherSessionChanged(session: TogetherSession?) {
        scope.launch {
            // A started session refreshes its two babies. An ended session only resyncs for the
            // current identity, and nothing happens when no one is signed in.
            if (session != null) {
                TogetherSessionChangedRefresh(this@WidgetRefreshCoordinator, session.firstBabyId, session.secondBabyId)(session.identity)
            } else {
                cloudRepository.gateway.identity()?.let { TogetherSessionChangedSync(this@WidgetRefreshCoordinator)(it) }
            }
        }
    }

    /**
     * True only while the gateway still holds this exact identity (user, generation and session)
     * and its account consent still holds.
     */
    internal fun isIdentityStillValidLocked(identity: CloudIdentity): Boolean =
        cloudRepository.gateway.identity() == identity && accountReady(identity.userId)

    internal fun activeWidgetIdsLocked(): Set<Int> {
        // The ids of both providers are merged into one set.
        val manager = AppWidgetManager.getInstance(context)
        return listOf(BabyLogStatusWidgetReceiver::class.java, BabyLogQuickRecordWidgetReceiver::class.java)
            .flatMap { manager.getAppWidgetIds(ComponentName(context, it)).asList() }
            .toSet()
    }

    /** The ordered pair of the account's active together session, when there is one. */
    internal fun activeTogetherPointer(userId: String): Pair<String, String>? =
        togetherPreferences.activePair(environment, userId)?.takeIf { it.size == 2 }?.let { it[0] to it[1] }

    /**
     * Reads one baby and stores the outcome while [identity] is still the account: a snapshot, or
     * the baby's absence. [withWindow] also makes it the current baby that following widgets show.
     */
    internal suspend fun refreshSingleBabyScoped(
        identity: CloudIdentity,
        babyId: String,
        withWindow: Boolean = false,
    ): ScopedBabyReadOutcome {
        // The network read runs before the lock is taken. The privacy settings, clock and zone are
        // captured when the read starts.
        val outcome = reader.readSnapshot(identity, babyId, privacySettings.value, currentInstant(), currentZone())
        lock.withLock {
            // When the account changed during the read, the outcome is still returned but nothing
            // is stored.
            if (!isIdentityStillValidLocked(identity)) return outcome
            val accountHash = widgetHash(identity.userId)
            withContext(ioDispatcher) {
                when (outcome) {
                    is ScopedBabyReadOutcome.Success -> {
                        snapshotStore.writeBabySnapshot(environment, identity.userId, outcome.baby.id, outcome.snapshot)
                        if (withWindow) snapshotStore.setCurrentBaby(environment, identity.userId, outcome.baby.id)
                        // A successful read clears the inaccessible mark on widgets pinned to this
                        // baby under this account.
                        instanceStore.markPinnedBabyAccessibility(accountHash, outcome.baby.id, false)
                    }
                    // Inaccessible drops the snapshot and marks the pinned widgets. Other
                    // outcomes, such as failures, leave the stored data as it was.
                    ScopedBabyReadOutcome.Inaccessible -> {
                        snapshotStore.clearBaby(environment, identity.userId, babyId)
                        instanceStore.markPinnedBabyAccessibility(accountHash, babyId, true)
                    }
                    else -> Unit
                }
            }
        }
        return outcome
    }

    /** Sets every requested widget's render state from the stores. */
    internal suspend fun publishRenderStates() {
        withContext(ioDispatcher) {
            // Configs are refreshed before render states. Both read the instance store anew for
            // each id.
            configFlows.forEach { (id, flow) -> flow.value = configFor(id) }
            renderStates.forEach { (id, flow) -> flow.value = renderStateFor(configFor(id)) }
        }
    }

    internal suspend fun redrawAllWidgets() {
        // updateAll redraws every placed instance of each widget type.
        BabyLogStatusWidget().updateAll(context)
        BabyLogQuickRecordWidget().updateAll(context)
    }

    /**
     * Brings the stores in line with the repository: the verified together pair, the pinned
     * widgets' access, and the selected baby's snapshot from its latest window.
     */
    internal suspend fun syncFromRepositoryState(state: CloudState) {
        // Nothing is synced without a signed-in account that accepted cloud sync.
        val identity = cloudRepository.gateway.identity()?.takeIf { accountReady(it.userId) } ?: return
        val accountHash = widgetHash(identity.userId)
        // needsRedraw and missingTogetherSnapshotIds are filled by the actions run inside the lock
        // and read after it is released.
        val needsRedraw = Ref.BooleanRef()
        val missingTogetherSnapshotIds = Ref.ObjectRef<List<String>>().apply { element = emptyList() }
        // The baby list counts only once it was read from the server for this account.
        val verified = state.babiesLoaded && cloudRepository.verifiedAccount == identity
        val selected = state.babies.firstOrNull { it.id == state.selectedBabyId }
        lock.withLock {
            withContext(ioDispatcher) {
                if (verified) {
                    val accessibleIds = state.babies.map { it.id }.toSet()
                    // The pair is kept only when both babies are in the verified list. Otherwise
                    // pair is null.
                    val pair = activeTogetherPointer(identity.userId)?.takeIf { (first, second) -> first in accessibleIds && second in accessibleIds }
                    VerifiedPairSyncAction(this@WidgetRefreshCoordinator, identity, pair, missingTogetherSnapshotIds, state, accountHash, accessibleIds, needsRedraw)()
                }
                // A snapshot is built only from a settled first window: windowIndex 1, the open
                // sleep known and no load running. Example: while the repository is loading, the
                // stored snapshot of the selected baby is left unchanged.
                if (selected != null && state.windowIndex == 1 && state.openSleepKnown && !state.loading) {
                    // statsTruncated and bounded14d follow hasMore, and statsComplete is its
                    // opposite. A window with more events still to load is therefore marked
                    // incomplete.
                    val snapshot = WidgetSnapshotBuilder.build(
                        baby = selected,
                        recentEvents = state.events,
                        now = currentInstant(),
                        zone = currentZone(),
                        privacy = privacySettings.value,
                        statsTruncated = state.hasMore,
                        oldestLoadedEventTimestamp = state.loadedFrom,
                        openSleepEvent = state.openSleep,
                        bounded14d = state.hasMore,
                        isAuthenticated = true,
                        isStale = false,
                        canControlCaregiver = state.canWrite,
                        statsComplete = !state.hasMore,
                    )
                    PinnedBabySyncAction(this@WidgetRefreshCoordinator, identity, selected, snapshot, accountHash, needsRedraw)()
                } else if (verified && state.selectedBabyId == null) {
                    ClearCurrentBabyAction(this@WidgetRefreshCoordinator, identity, needsRedraw)()
                }
            }
        }
        // The missing together snapshots are read in their own coroutine after the lock is
        // released, so this sync does not wait on the network.
        if (missingTogetherSnapshotIds.element.isNotEmpty()) {
            scope.launch { trackedSyncBlock(this, this@WidgetRefreshCoordinator, identity, missingTogetherSnapshotIds) }
        }
        // Render states are always republished, but the widgets are redrawn only when an action
        // reported a change.
        publishRenderStates()
        if (needsRedraw.element) redrawAllWidgets()
    }

    /** Runs [block] for [identity] while it is still the signed-in, consenting account. */
    internal suspend fun <T> withTrackedRefresh(identity: CloudIdentity, block: suspend (CloudIdentity) -> T): T? =
        if (isIdentityStillValidLocked(identity)) refreshDeferredBlock(block, identity) else null

    internal suspend fun handleAuthOrConsentChange(key: AuthObservationKey) {
        // The repository state is synced only for a ready account. The widgets are redrawn in
        // every case, so a sign-out shows at once.
        if (key.identity != null && key.accountReady) syncFromRepositoryState(cloudRepository.state.value)
        publishRenderStates()
        redrawAllWidgets()
    }

    internal fun accountReadyCheck(signedIn: AuthState.SignedIn): Boolean = accountReady(signedIn.userId)

    internal fun toIdentity(signedIn: AuthState.SignedIn): CloudIdentity =
        CloudIdentity(signedIn.userId, signedIn.generation, signedIn.sessionId)

    /**
     * Both the global cloud consent and this user's account consent must hold.
     */
    private fun accountReady(userId: String): Boolean =
        privacyConsent.snapshot().cloudAccepted && privacyConsent.cloudAccountAccepted(userId)

    /**
     * Never null: a missing config gives a default config for the id.
     */
    private fun configFor(appWidgetId: Int): WidgetInstanceConfig =
        instanceStore.get(appWidgetId) ?: WidgetInstanceConfig(appWidgetId)

    /** What one widget shows now, from its config, the account and the stored snapshots. */
    private fun renderStateFor(config: WidgetInstanceConfig): WidgetRenderState {
        // Checks run in order: account ready, config access, pinned baby, verified together pair,
        // then current baby. The first that applies decides.
        val identity = cloudRepository.gateway.identity()?.takeIf { accountReady(it.userId) } ?: return WidgetRenderState.SignedOut
        val privacy = privacySettings.value
        // A widget set up under another account cannot show this one's babies.
        if (config.inaccessible || (config.accountHash != null && config.accountHash != widgetHash(identity.userId))) {
            return WidgetRenderState.Inaccessible
        }
        val pinned = config.pinnedBabyId
        if (config.targetMode == WidgetTargetMode.PINNED_BABY && pinned != null) {
            // Without a stored snapshot, a pinned widget still shows a NOT_LOADED placeholder. Its
            // name comes from the repository's baby list, or is the redacted name when the baby is
            // not listed.
            val snapshot = snapshotStore.readBabySnapshot(environment, identity.userId, pinned) ?: WidgetSnapshot(
                displayName = cloudRepository.state.value.babies.firstOrNull { it.id == pinned }?.name ?: WidgetSnapshot.REDACTED_BABY_NAME,
                loadState = WidgetSnapshotLoadState.NOT_LOADED,
                generatedAt = currentInstant(),
                babyId = pinned,
            )
            return singleState(snapshot, privacy)
        }
        // Following widgets show the together pair while it is the verified one.
        val pair = activeTogetherPointer(identity.userId)?.takeIf { (first, second) ->
            snapshotStore.readVerifiedTogetherPairHashes(environment, identity.userId) == widgetHash(first) to widgetHash(second)
        }
        // The pair shows only when both snapshots are stored. Example: pair (a, b) with only a
        // stored falls through to the current baby's snapshot.
        if (pair != null) {
            val first = snapshotStore.readBabySnapshot(environment, identity.userId, pair.first)
            val second = snapshotStore.readBabySnapshot(environment, identity.userId, pair.second)
            if (first != null && second != null) return togetherState(first, second, privacy)
        }
        // With no current-baby snapshot the widget shows NoBaby.
        val current = snapshotStore.readCurrentBabySnapshot(environment, identity.userId) ?: return WidgetRenderState.NoBaby
        return singleState(current, privacy)
    }

    private fun singleState(snapshot: WidgetSnapshot, privacy: WidgetPrivacySettings): WidgetRenderState {
        // In HIDDEN mode only the display name comes from the filtered copy. The write permission
        // and tracking flags come from the unfiltered snapshot.
        val shown = snapshot.applyPrivacy(privacy)
        if (privacy.mode != WidgetPrivacyMode.HIDDEN) return WidgetRenderState.Content(shown, privacy.mode)
        // Hidden content still lets the widget record; writable survives every privacy level.
        return WidgetRenderState.HiddenPrivacy(
            displayName = shown.displayName,
            canRecord = snapshot.quickRecord?.writable ?: snapshot.canRecord,
            trackingFeeding = snapshot.trackingFeeding,
            trackingSleep = snapshot.trackingSleep,
            trackingDiaper = snapshot.trackingDiaper,
            diaperPoopOnly = snapshot.quickRecord?.diaperPoopOnly == true,
        )
    }

    private fun togetherState(first: WidgetSnapshot, second: WidgetSnapshot, privacy: WidgetPrivacySettings): WidgetRenderState {
        // The two children are filtered separately, at positions 0 and 1.
        val a = first.applyTogetherPrivacy(privacy, 0)
        val b = second.applyTogetherPrivacy(privacy, 1)
        if (privacy.mode != WidgetPrivacyMode.HIDDEN) return WidgetRenderState.TogetherContent(a, b, privacy.mode)
        return WidgetRenderState.TogetherHiddenPrivacy(
            firstDisplayName = a.displayName,
            secondDisplayName = b.displayName,
            firstCanRecord = first.quickRecord?.writable ?: first.canRecord,
            secondCanRecord = second.quickRecord?.writable ?: second.canRecord,
            firstTrackingFeeding = first.trackingFeeding,
            secondTrackingFeeding = second.trackingFeeding,
            firstTrackingSleep = first.trackingSleep,
            secondTrackingSleep = second.trackingSleep,
            firstTrackingDiaper = first.trackingDiaper,
            secondTrackingDiaper = second.trackingDiaper,
            firstDiaperPoopOnly = first.quickRecord?.diaperPoopOnly == true,
            secondDiaperPoopOnly = second.quickRecord?.diaperPoopOnly == true,
        )
    }

    private fun schedulePeriodicRefresh() {
        // KEEP leaves an existing schedule, so repeated calls do not restart the period. The
        // period equals the snapshot stale threshold in whole minutes.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC_REFRESH_WORK,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<WidgetRefreshWorker>(WidgetSnapshot.STALE_THRESHOLD.toMinutes(), TimeUnit.MINUTES).build(),
        )
    }

    companion object {
        /**
         * Name of the unique periodic work. onWidgetProviderDisabled cancels the work by this
         * name.
         */
        const val PERIODIC_REFRESH_WORK = "babylog-widget-refresh"
    }
}

/** Records the session's pair as the verified together pair unless it already is. */
internal suspend fun refreshTogetherPair(
    coordinator: WidgetRefreshCoordinator,
    identity: CloudIdentity,
    firstId: String,
    secondId: String,
) {
    // Checked first so a pair that is already verified is not written again.
    if (!isAlreadyVerifiedTogether(coordinator, identity, firstId, secondId)) {
        setVerifiedTogetherPair(coordinator, identity, firstId, secondId)
    }
}
