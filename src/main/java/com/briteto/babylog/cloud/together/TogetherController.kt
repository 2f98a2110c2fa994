/*
 * Decides whether the signed-in account runs a joint "Together" session for two accessible babies,
 * and drives that session's per-baby loading. The init block collects auth, cloud and gateway
 * identity changes into reconcile(), which restores a persisted pair, offers onboarding, keeps or
 * ends the active session, and publishes TogetherUiState. The user actions acceptOnboarding,
 * chooseSingleFromOnboarding, enterTogether and exitToSingleBaby record pair preferences, then
 * start or deactivate sessions. Per-baby loads run as jobs keyed by baby id and stamped with
 * epochs, so results from superseded loads or sessions are dropped. The timeline, insights and
 * writer sub-controllers share one scoped gateway and a session supplier gated by
 * isSessionCurrent.
 */
package com.briteto.babylog.cloud.together

import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.data.CloudGateway
import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudException
import com.briteto.babylog.cloud.model.CloudFailure
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.model.parseCloudBirthDate
import com.briteto.babylog.cloud.ui.HomeTrackingPolicy
import com.briteto.babylog.cloud.ui.homeStatus
import com.briteto.babylog.cloud.ui.message

import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine

/**
 * The callbacks default to no-ops. enabledProvider is read again on every check, so disabling
 * Together takes effect at the next call or reconcile without rebuilding the controller.
 */
internal class TogetherController(
    private val gateway: CloudGateway,
    private val authState: StateFlow<AuthState>,
    private val cloudState: StateFlow<CloudState>,
    private val verifiedAccount: () -> CloudIdentity?,
    private val selectionVersion: () -> Long,
    private val accountAccepted: (userId: String) -> Boolean,
    private val preferences: TogetherPreferenceStore,
    private val environment: String,
    private val scope: CoroutineScope,
    private val enabledProvider: () -> Boolean,
    private val onSelectSingleBaby: (String) -> Unit = {},
    private val onRecheckBabies: () -> Unit = {},
    private val onRefreshSelectedSingleBaby: suspend (Set<String>, silent: Boolean) -> Unit =
        { _, _ -> },
    private val onBabiesMutated: (CloudIdentity, Set<String>) -> Unit = { _, _ -> },
    private val onBabySnapshotLoaded: (TogetherSession, String, TogetherBabyState) -> Unit =
        { _, _, _ -> },
    /** Notified with the new session when Together mode starts, and with null when it ends. */
    private val onSessionChanged: (TogetherSession?) -> Unit = {},
    private val clock: Clock = Clock.systemUTC(),
) {
    // The initial enabled flag is sampled once at construction; later changes only reach the UI
    // through reconcile().
    private val _state =
        MutableStateFlow(TogetherUiState(enabledProvider()))
    val state: StateFlow<TogetherUiState> = _state.asStateFlow()

    // Holds at most one launched load job per baby id; a new load for the same id replaces and
    // cancels the old one, and deactivation cancels and clears them all.
    private val babyJobs = mutableMapOf<String, Job>()
    // Per-baby counter minted anew at each load start and bumped for every known id on
    // deactivation; a result applies only while the epoch it minted is still the stored one.
    private val babyEpochs = mutableMapOf<String, Long>()
    // Counts load starts so the version passed to loadBaby is at least the number of loads so far,
    // even when selectionVersion() stays flat: with selectionVersion() = 5 and three loads, the
    // versions are max(5,1), max(5,2), max(5,3) = 5.
    private var sessionSelectionCounter = 0L
    // The (userId, sessionId) whose persisted active pair has already been consulted, so a
    // cold-start restore is tried once per sign-in; startNewSession also sets it and sign-out
    // clears it.
    private var restoredSessionKey: Pair<String, String>? = null

    /** The active Together session; every read that matters goes through [isSessionCurrent]. */
    @Volatile
    private var activeSession: TogetherSession? = null

    /**
     * Pairs the user chose to keep single during this sign-in, keyed by
     * `Triple(userId, sessionId, canonical pair)`.
     */
    private val inMemorySinglePairs = mutableSetOf<Triple<String, String, Pair<String, String>>>()

    /** Gateway wrapper that only serves work for the current session. */
    private val scopedGateway = TogetherScopedGateway(environment, gateway, ::isSessionCurrent, clock)

    /** Timeline sub-controller for the active session. */
    val timeline: TogetherTimelineController =
        TogetherTimelineController(
            scopedGateway,
            { activeSession?.takeIf { isSessionCurrent(it) } },
            ::isSessionCurrent,
            onRecheckBabies,
            scope,
            clock,
        )

    /** Insights sub-controller for the active session. */
    val insights: TogetherInsightsController =
        TogetherInsightsController(
            scopedGateway,
            { activeSession?.takeIf { isSessionCurrent(it) } },
            ::isSessionCurrent,
            onRecheckBabies,
            scope,
            clock,
        )

    /** Write entry for Together mode. */
    val writer: TogetherWriter =
        TogetherWriter(
            scopedGateway,
            { activeSession?.takeIf { isSessionCurrent(it) } },
            ::isSessionCurrent,
            cloudState,
            ::setWritingState,
            ::refreshBabiesAwaited,
            onRefreshSelectedSingleBaby,
            onBabiesMutated,
            onRecheckBabies,
            clock,
        )

    // The combined values are discarded; reconcile() reads each flow's current value itself, so
    // the tuple only serves to trigger a rerun on any change.
    init {
        scope.launch {
            combine(
                authState,
                cloudState,
                gateway.identities,
            ) { auth, cloud, gatewayIdentity -> Triple(auth, cloud, gatewayIdentity) }
                .collect { reconcile() }
        }
    }

    /**
     * True only while [expected] is the active session, Together is enabled, the signed-in identity
     * still matches it, the cloud state needs no verification, holds at least two distinct babies and
     * still contains every baby of the session.
     */
    internal fun isSessionCurrent(expected: TogetherSession): Boolean {
        if (!enabledProvider()) return false
        val current = activeSession ?: return false
        // Both the token and full equality must match, so a recreated session with the same babies
        // still counts as a different session.
        if (current.sessionToken != expected.sessionToken || current != expected) return false
        val live = currentIdentity() ?: return false
        if (live != expected.identity) return false
        val cloud = cloudState.value
        if (cloud.requiresVerification) return false
        // Duplicate ids fail the check: ids [a, b, a] give 2 distinct against size 3, so the
        // session is treated as stale.
        if (cloud.babies.size < 2 || cloud.babies.map { it.id }.distinct().size != cloud.babies.size) {
            return false
        }
        return expected.babyIds.all { id -> cloud.babies.any { it.id == id } }
    }

    private fun currentIdentity(): CloudIdentity? {
        // Only a SignedIn state whose user passes accountAccepted yields an identity.
        val auth = authState.value as? AuthState.SignedIn ?: return null
        if (!accountAccepted(auth.userId)) return null
        val identity = CloudIdentity(auth.userId, auth.generation, auth.sessionId)
        // The identity is also required to equal the gateway's own identity, so during an account
        // switch where auth and gateway disagree this returns null.
        return identity.takeIf { gateway.identity() == it }
    }

    /**
     * Recompute the deterministic Together eligibility/onboarding/session decision from the live
     * verified account and cloud state.
     */
    fun reconcile() {
        if (!enabledProvider()) {
            deactivateCurrentSession()
            val hidden = TogetherUiState(false)
            // Assigning only on change avoids re-emitting an identical hidden state on every
            // upstream tick.
            if (_state.value != hidden) _state.value = hidden
            return
        }
        val identity = currentIdentity()
        if (identity == null) {
            deactivateCurrentSession()
            // Only a real sign-out forgets the restore key and in-memory single choices; a null
            // identity from an unaccepted account or a gateway mismatch keeps them.
            if (authState.value is AuthState.SignedOut) {
                restoredSessionKey = null
                inMemorySinglePairs.clear()
            }
            _state.value = TogetherUiState(true)
            return
        }
        val activeScope = activeSession
        // A session owned by another identity is torn down before any decision is made for the new
        // one.
        if (activeScope != null && activeScope.identity != identity) deactivateCurrentSession()
        // Drop any single-baby choice that does not belong to the current account+session.
        inMemorySinglePairs.removeAll { it.first != identity.userId || it.second != identity.sessionId }

        val cloud = cloudState.value
        if (cloud.requiresVerification) {
            // The stored active pair is cleared only when a session was actually running, so a
            // verification prompt on cold start leaves a pending restore in storage.
            if (activeSession !== null) {
                runCatching { preferences.clearActivePair(environment, identity.userId) }
                deactivateCurrentSession()
            }
            _state.value = TogetherUiState(true, endedNotice = _state.value.endedNotice)
            return
        }
        val babies = cloud.babies
        val duplicateMetadata = babies.map { it.id }.distinct().size != babies.size
        // Restore, onboarding and the missing-baby check all require the verified account to be
        // this exact identity.
        val verifiedCurrent = verifiedAccount() == identity

        // A cold-start restore must come ONLY from the persisted active-pair record.
        val active = activeSession
        // With no session running, the only ways in are a restore from the stored active pair or
        // the onboarding offer.
        if (active == null) {
            if (!verifiedCurrent) {
                _state.value = TogetherUiState(true, endedNotice = _state.value.endedNotice)
                return
            }
            if (duplicateMetadata) {
                runCatching { preferences.clearActivePair(environment, identity.userId) }
                _state.value = TogetherUiState(true, endedNotice = _state.value.endedNotice)
                return
            }
            val restoreKey = identity.userId to identity.sessionId
            // The stored pair is read once per (userId, sessionId); later reruns with the same key
            // skip straight to onboarding.
            if (restoredSessionKey != restoreKey) {
                restoredSessionKey = restoreKey
                val persisted = runCatching { preferences.activePair(environment, identity.userId) }.getOrNull()
                // A restore needs two distinct stored ids that are both still accessible, plus a
                // stored TOGETHER decision for that pair; read failures count as no record.
                if (persisted != null && persisted.size == 2 && persisted[0] != persisted[1] &&
                    babies.size >= 2 && persisted.all { id -> babies.any { it.id == id } }
                ) {
                    val decision = runCatching { preferences.pairPreference(environment, identity.userId, persisted[0], persisted[1]) }
                        .getOrNull()
                    if (decision == TogetherPairPreference.TOGETHER) {
                        startNewSession(identity, persisted, babies)
                        activeSession?.let { onSessionChanged(it) }
                        return
                    }
                }
                // A stored pair that exists but cannot be restored is deleted, so it is not tried
                // again.
                if (persisted != null) {
                    runCatching { preferences.clearActivePair(environment, identity.userId) }
                }
            }
            // Keeps any pending ended notice while offering onboarding, or showing none.
            val onboarding = computeOnboardingPair(identity, babies)
            _state.value = TogetherUiState(true, null, emptyMap(), onboarding, _state.value.endedNotice)
            return
        }

        // While the account is not verified, the session is kept even if babies are missing; only
        // duplicate ids end it. Once verified, it also needs both babies: with [a, b, c]
        // accessible and session [a, b] it is kept, with only [a] it ends.
        val keptSession = !duplicateMetadata &&
            (!verifiedCurrent || (babies.size >= 2 && active.babyIds.all { id -> babies.any { it.id == id } }))
        if (!keptSession) {
            // Only the verified missing-baby case replaces the notice; the other endings keep any
            // notice already pending.
            val missingLoadedChild =
                verifiedCurrent && active.babyIds.any { id -> babies.none { it.id == id } }
            runCatching { preferences.clearActivePair(environment, identity.userId) }
            deactivateCurrentSession()
            // Keep the selected baby if it is still accessible, otherwise fall back to the first one.
            var autoChoose = cloud.selectedBabyId
            if (autoChoose != null && babies.none { it.id == autoChoose }) autoChoose = null
            if (autoChoose == null) autoChoose = babies.firstOrNull()?.id
            val onboarding = if (verifiedCurrent && !duplicateMetadata) computeOnboardingPair(identity, babies) else null
            _state.value =
                TogetherUiState(
                    true,
                    null,
                    emptyMap(),
                    onboarding,
                    if (missingLoadedChild) "一起照顾已结束：有宝宝不在可查看的列表中" else _state.value.endedNotice,
                )
            // Selection changes only when no accessible baby is selected. An existing accessible
            // selection is left alone.
            if (autoChoose != cloud.selectedBabyId) autoChoose?.let(onSelectSingleBaby)
            return
        }

        // Refreshes per-baby metadata for the kept session; fields fall back to the previous
        // values when metadata is absent.
        val states =
            active.babyIds.associateWith { id ->
                val previous = _state.value.babies[id] ?: TogetherBabyState(id)
                val metadata = babies.firstOrNull { it.id == id }
                val tracking = metadata?.let { HomeTrackingPolicy.enabled(it.raw) } ?: previous.trackingTypes
                val scope = metadata?.diaperScope ?: previous.diaperScope
                val birthDate = metadata?.let { runCatching { parseCloudBirthDate(it.birthDate) }.getOrNull() }
                previous.copy(
                    trackingTypes = tracking,
                    diaperScope = scope,
                    homeStatus = previous.homeStatus?.let { _ ->
                        previous.statusAt(
                            clock.instant(),
                            previous.loadedZone ?: ZoneId.systemDefault(),
                            birthDate,
                        )
                    },
                )
            }
        _state.value =
            _state.value.copy(
                enabled = true,
                session = active,
                babies = states,
                onboardingPairIds = null,
            )
    }

    /**
     * Returns the exact pair to offer for onboarding when exactly two babies are accessible, the pair
     * was not chosen as single in memory and no stored decision exists for it yet.
     */
    private fun computeOnboardingPair(
        identity: CloudIdentity,
        accessible: List<CloudBaby>,
    ): List<String>? {
        // Onboarding is offered only for exactly two accessible babies.
        if (accessible.size != 2) return null
        // validatedOrderedPair throwing means no offer.
        val pair = runCatching { validatedOrderedPair(accessible.map { it.id }) }.getOrNull() ?: return null
        val inMemoryKey = Triple(identity.userId, identity.sessionId, canonicalPairKey(pair[0], pair[1]))
        if (inMemoryKey in inMemorySinglePairs) return null
        // A failed preference read counts as UNDECIDED, so storage errors still show the offer.
        val decision = runCatching { preferences.pairPreference(environment, identity.userId, pair[0], pair[1]) }
            .getOrDefault(TogetherPairPreference.UNDECIDED)
        return pair.takeIf { decision == TogetherPairPreference.UNDECIDED }
    }

    // Replaces only the notice and leaves the rest of the UI state as it is.
    private fun emitNotice(message: String) {
        _state.value = _state.value.copy(endedNotice = message)
    }

    /** Accepts the onboarding offer and starts Together mode for the offered pair. */
    fun acceptOnboarding(expectedPairIds: List<String>): Boolean {
        if (!enabledProvider()) return false
        val identity = currentIdentity() ?: return false
        val cloud = cloudState.value
        if (cloud.requiresVerification || verifiedAccount() != identity) return false
        val pair = runCatching { validatedOrderedPair(expectedPairIds) }.getOrNull() ?: return false
        // The accessible list must equal the pair in the same order and the offer must still be
        // showing, so a tap on an outdated prompt is refused.
        if (cloud.babies.map { it.id } != pair || _state.value.onboardingPairIds != pair) return false
        // Clears any earlier in-memory single choice for this pair so later onboarding checks do
        // not treat it as declined.
        inMemorySinglePairs.remove(Triple(identity.userId, identity.sessionId, canonicalPairKey(pair[0], pair[1])))
        startNewSession(identity, pair, cloud.babies)
        // Persistence runs after the session has started; a storage failure keeps the session and
        // only raises a notice.
        val persisted = runCatching {
            preferences.setPairPreference(environment, identity.userId, pair[0], pair[1], TogetherPairPreference.TOGETHER)
            preferences.setActivePair(environment, identity.userId, pair)
        }
        // Same text as PREFERENCE_SAVE_FAILED_NOTICE.
        if (persisted.isFailure) emitNotice("设置暂未保存，下次打开时可能需要重新选择")
        activeSession?.let { onSessionChanged(it) }
        return true
    }

    /**
     * Declines the onboarding offer and keeps single-baby mode for the pair; selects the first baby of
     * the pair when no baby is selected yet.
     */
    fun chooseSingleFromOnboarding(expectedPairIds: List<String>): Boolean {
        if (!enabledProvider()) return false
        val identity = currentIdentity() ?: return false
        val cloud = cloudState.value
        if (cloud.requiresVerification || verifiedAccount() != identity) return false
        val pair = runCatching { validatedOrderedPair(expectedPairIds) }.getOrNull() ?: return false
        if (cloud.babies.map { it.id } != pair || _state.value.onboardingPairIds != pair) return false
        // Recorded in memory before storage is written, so the offer stays suppressed for this
        // sign-in even if the write fails.
        inMemorySinglePairs.add(Triple(identity.userId, identity.sessionId, canonicalPairKey(pair[0], pair[1])))
        val persisted = runCatching {
            preferences.setPairPreference(environment, identity.userId, pair[0], pair[1], TogetherPairPreference.SINGLE)
            preferences.clearActivePair(environment, identity.userId)
        }
        // Hides the offer directly instead of calling reconcile().
        _state.value = _state.value.copy(
            onboardingPairIds = null,
            endedNotice = if (persisted.isFailure) "设置暂未保存，下次打开时可能需要重新选择" else _state.value.endedNotice,
        )
        // An existing selection is left alone; only an empty one gets the first baby of the pair.
        if (cloud.selectedBabyId == null) onSelectSingleBaby(pair[0])
        return true
    }

    /**
     * Starts Together mode for [orderedBabyIds], replacing any active pair. Re-entering the already
     * active pair only refreshes it.
     */
    fun enterTogether(orderedBabyIds: List<String>): Boolean {
        if (!enabledProvider()) return false
        // Refuse entry while a Together write is in flight.
        if (_state.value.writing || writer.isWriting) return false
        val identity = currentIdentity() ?: return false
        val cloud = cloudState.value
        if (cloud.requiresVerification || verifiedAccount() != identity) return false
        val babies = cloud.babies
        // Entry needs at least two distinct accessible babies, and both requested ids must be
        // among them.
        if (babies.size < 2 || babies.map { it.id }.distinct().size != babies.size) return false
        val pair = runCatching { validatedOrderedPair(orderedBabyIds) }.getOrNull() ?: return false
        if (pair.any { id -> babies.none { it.id == id } }) return false

        val current = activeSession
        // Re-entering the same identity and the same order only reloads the data.
        if (current != null && current.identity == identity && current.babyIds == pair) {
            refresh()
            return true
        }
        var preferenceFailed = false
        if (current != null) {
            // canonicalPairKey ignores order, so switching [a, b] to [b, a] does not mark the pair
            // single: it clears the stored active pair and restarts the session in the new order.
            if (current.identity == identity &&
                canonicalPairKey(current.firstBabyId, current.secondBabyId) != canonicalPairKey(pair[0], pair[1])
            ) {
                inMemorySinglePairs.add(
                    Triple(identity.userId, identity.sessionId, canonicalPairKey(current.firstBabyId, current.secondBabyId)),
                )
                preferenceFailed =
                    runCatching {
                        preferences.setPairPreference(
                            environment, identity.userId, current.firstBabyId, current.secondBabyId, TogetherPairPreference.SINGLE,
                        )
                    }.isFailure
            }
            if (runCatching { preferences.clearActivePair(environment, identity.userId) }.isFailure) preferenceFailed = true
            // Deactivation is silent here, so listeners see only the new session, or the null sent
            // at the end if starting fails.
            deactivateCurrentSession(notifyChanged = false)
        }
        inMemorySinglePairs.remove(Triple(identity.userId, identity.sessionId, canonicalPairKey(pair[0], pair[1])))
        startNewSession(identity, pair, babies)
        // Confirms that startNewSession installed this pair for this identity before persisting
        // the pair and notifying listeners.
        if (activeSession?.babyIds == pair && activeSession?.identity == identity) {
            val persisted = runCatching {
                preferences.setPairPreference(environment, identity.userId, pair[0], pair[1], TogetherPairPreference.TOGETHER)
                preferences.setActivePair(environment, identity.userId, pair)
            }
            if (persisted.isFailure || preferenceFailed) emitNotice("设置暂未保存，下次打开时可能需要重新选择")
            activeSession?.let { onSessionChanged(it) }
            return true
        }
        // A previous session was torn down without notice above, so listeners are told it has
        // ended.
        if (current != null) onSessionChanged(null)
        return false
    }

    /**
     * Leaves Together mode and stores the active pair as single. When [triggerSelect] is set and
     * [babyId] is accessible, that baby becomes the selected one.
     */
    fun exitToSingleBaby(
        babyId: String,
        triggerSelect: Boolean = true,
    ): Boolean {
        if (_state.value.writing || writer.isWriting) return false
        // An id that canonicalId rejects returns false before any state changes.
        val child = runCatching { canonicalId(babyId) }.getOrNull() ?: return false
        val current = activeSession
        val identity = currentIdentity()
        var preferenceFailed = false
        // Preferences are written only when the session belongs to the live identity; otherwise
        // the session is still dropped.
        if (current != null && identity != null && current.identity == identity) {
            inMemorySinglePairs.add(
                Triple(identity.userId, identity.sessionId, canonicalPairKey(current.firstBabyId, current.secondBabyId)),
            )
            preferenceFailed =
                runCatching {
                    preferences.setPairPreference(
                        environment, identity.userId, current.firstBabyId, current.secondBabyId, TogetherPairPreference.SINGLE,
                    )
                    preferences.clearActivePair(environment, identity.userId)
                }.isFailure
        }
        deactivateCurrentSession()
        // The no-session branch of reconcile() will not restore the pair, because its key is
        // already set, and will not offer onboarding for it, because the pair is in
        // inMemorySinglePairs.
        reconcile()
        // Raised after reconcile(), whose branches can rebuild the state and clear a notice.
        if (preferenceFailed) emitNotice("设置暂未保存，下次打开时可能需要重新选择")
        if (triggerSelect) {
            // The baby is selected only if it is in the currently loaded cloud list.
            cloudState.value.babies.takeIf { loaded -> loaded.any { it.id == child } }?.let { onSelectSingleBaby(child) }
        }
        return true
    }

    // Reloads every baby of a session that is still current; a stale session triggers reconcile()
    // instead of loading.
    fun refresh() {
        val session = activeSession ?: return
        if (!isSessionCurrent(session)) {
            reconcile()
            return
        }
        // Timeline and insights reload only if they have already been loaded.
        session.babyIds.forEach { loadBabyInternal(session, it) }
        timeline.refreshIfLoaded()
        insights.refreshIfLoaded()
    }

    fun retryBaby(babyId: String) {
        val session = activeSession ?: return
        // Retries only a valid id that belongs to the current session.
        val id = runCatching { canonicalId(babyId) }.getOrNull()
        if (id != null && id in session.babyIds && isSessionCurrent(session)) {
            loadBabyInternal(session, id)
        }
    }

    // Reloads babies whose loaded snapshot belongs to a different calendar day or zone than now.
    fun refreshIfDayChanged(
        now: Instant = clock.instant(),
        zone: ZoneId = ZoneId.systemDefault(),
    ) {
        val session = activeSession ?: return
        if (!isSessionCurrent(session)) return
        val today = now.atZone(zone).toLocalDate()
        for (babyId in session.babyIds) {
            val slot = _state.value.babies[babyId] ?: continue
            // A load already in flight is left to finish.
            if (slot.loading) continue
            // A snapshot that has never loaded has a null date and is skipped; one loaded on the
            // 3rd and checked on the 4th, or loaded in another zone, is reloaded.
            val diverged = slot.loadedDate != null && (slot.loadedDate != today || slot.loadedZone != zone)
            if (diverged) loadBabyInternal(session, babyId)
        }
    }

    /** Clear and return the pending notice after the shell shows it. */
    fun consumeEndedNotice(): String? =
        _state.value.endedNotice?.also { _state.value = _state.value.copy(endedNotice = null) }

    private fun startNewSession(
        identity: CloudIdentity,
        orderedBabyIds: List<String>,
        accessible: List<CloudBaby>,
    ) {
        // Silent teardown; callers notify listeners about the new session themselves.
        deactivateCurrentSession(notifyChanged = false)
        // Setting the restore key stops a later reconcile() from re-reading the stored pair for
        // this sign-in.
        restoredSessionKey = identity.userId to identity.sessionId
        val session = TogetherSession(identity, orderedBabyIds)
        activeSession = session
        // Point the sub-controllers at the new session.
        timeline.resetForSession(session)
        insights.resetForSession(session)
        val states =
            orderedBabyIds.associateWith { id ->
                val metadata = accessible.firstOrNull { it.id == id }
                // Each baby starts in the loading state, with tracking types and diaper scope
                // taken from metadata or defaults.
                TogetherBabyState(
                    id,
                    true,
                    trackingTypes = metadata?.let { HomeTrackingPolicy.enabled(it.raw) } ?: HomeTrackingPolicy.defaults,
                    diaperScope = metadata?.diaperScope ?: "all",
                )
            }
        // A fresh session clears the writing flag and the onboarding offer but keeps a pending
        // notice.
        _state.value = TogetherUiState(true, session, states, null, _state.value.endedNotice, false)
        // Loads start only after the session state is published, so each load finds its slot.
        orderedBabyIds.forEach { loadBabyInternal(session, it) }
    }

    /**
     * Drops the active session, cancels its baby loads and invalidates every in-flight result. When a
     * session was active and [notifyChanged] is true, [onSessionChanged] is called with null.
     */
    private fun deactivateCurrentSession(notifyChanged: Boolean = true) {
        val wasActive = activeSession != null
        activeSession = null
        timeline.resetForSession(null)
        insights.resetForSession(null)
        // Cancels the launched loads for every baby.
        babyJobs.values.forEach { it.cancel() }
        babyJobs.clear()
        val epochs = babyEpochs.keys.toList()
        // Bumping every known epoch invalidates results from loads that finish despite
        // cancellation, including awaited ones that were never in babyJobs.
        epochs.forEach { babyEpochs[it] = (babyEpochs[it] ?: 0L) + 1 }
        if (wasActive && notifyChanged) onSessionChanged(null)
    }

    internal fun setWritingState(writing: Boolean) {
        if (!enabledProvider()) return
        // Writing is shown only while a session is active; while disabled the call is ignored.
        val visibleWriting = writing && activeSession != null
        if (_state.value.writing != visibleWriting) {
            _state.value = _state.value.copy(writing = visibleWriting)
        }
    }

    // Used by the writer to reload affected babies and wait for them; ids outside the session are
    // ignored.
    internal suspend fun refreshBabiesAwaited(
        session: TogetherSession,
        babyIds: Set<String>,
    ) {
        if (!isSessionCurrent(session)) return
        val targets = babyIds.filter { it in session.babyIds }
        if (targets.isEmpty()) return
        val requested = targets.toSet()
        // Reload every requested baby concurrently and collect the failures.
        val failures = coroutineScope {
            requested.map { babyId ->
                async {
                    try {
                        loadBabySuspend(session, babyId, throwOnFailure = true)
                        null
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        error
                    }
                }
            }.awaitAll().filterNotNull()
        }
        // Only the first failure is rethrown, after all loads have finished.
        failures.firstOrNull()?.let { throw it }
    }

    private fun loadBabyInternal(
        session: TogetherSession,
        babyId: String,
    ) {
        if (!isSessionCurrent(session)) return
        // Cancel any in-flight load for the SAME baby only; deliberately do NOT touch other babies'
        // jobs so failure isolation holds.
        babyJobs.remove(babyId)?.cancel()
        val job =
            scope.launch {
                loadBabySuspend(session, babyId, throwOnFailure = false)
            }
        // The entry is dropped again as soon as the job's own loadBabySuspend starts.
        babyJobs[babyId] = job
    }

    internal suspend fun loadBabySuspend(
        session: TogetherSession,
        babyId: String,
        throwOnFailure: Boolean,
    ) {
        if (!isSessionCurrent(session)) return
        // The epoch is minted before any suspension; a later load for the same baby replaces it,
        // so this load's result is then dropped.
        val epoch = (babyEpochs[babyId] ?: 0L) + 1
        babyEpochs[babyId] = epoch
        val version = maxOf(selectionVersion(), ++sessionSelectionCounter)
        // Cancels a different, still-active job for this baby. When called from the job that
        // loadBabyInternal launched, the job found is the current one and is not cancelled, but
        // its map entry is removed in either case.
        babyJobs.remove(babyId)
            ?.takeIf { it.isActive && it !== (currentCoroutineContext()[Job]) }
            ?.cancel()
        val existing = _state.value.babies[babyId] ?: TogetherBabyState(babyId)
        // Marks the baby as loading and clears its error, keeping earlier data visible.
        _state.value = _state.value.copy(
            babies = _state.value.babies + (babyId to existing.copy(loading = true, error = null)),
        )
        try {
            val loaded = scopedGateway.loadBaby(session, babyId, version)
            // Network results are discarded if the session or epoch changed while loading.
            if (!canApplyResult(session, babyId, epoch)) return
            // A baby whose metadata vanished from the cloud list gets no snapshot.
            val metadata = cloudState.value.babies.firstOrNull { it.id == babyId } ?: return
            val birthDate = runCatching { parseCloudBirthDate(metadata.birthDate) }.getOrNull()
            val newStatus =
                homeStatus(
                    babyId,
                    loaded.events,
                    clock.instant(),
                    loaded.loadedZone,
                    birthDate,
                    loaded.olderUnloaded,
                    loaded.loadedFrom,
                    loaded.openSleep,
                    loaded.openSleepKnown,
                )
            val nextState =
                TogetherBabyState(
                    babyId,
                    false,
                    null,
                    newStatus,
                    loaded.events,
                    loaded.olderUnloaded,
                    loaded.loadedFrom,
                    loaded.openSleep,
                    loaded.openSleepKnown,
                    loaded.supplementMetadata,
                    loaded.todayMedications,
                    loaded.todayMedicationsComplete,
                    loaded.role,
                    HomeTrackingPolicy.enabled(metadata.raw),
                    metadata.diaperScope,
                    loaded.loadedDate,
                    loaded.loadedZone,
                )
            // Checked again immediately before publishing the snapshot.
            if (!canApplyResult(session, babyId, epoch)) return
            _state.value = _state.value.copy(babies = _state.value.babies + (babyId to nextState))
            // A failing listener is swallowed, so a successful load is not reported as an error.
            runCatching { onBabySnapshotLoaded(session, babyId, nextState) }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so coroutine teardown works and is not shown as an error.
            throw error
        } catch (error: Exception) {
            val cloudError = error as? CloudException
            // Errors from superseded loads are dropped like their results.
            if (!canApplyResult(session, babyId, epoch)) return
            // A stale-scope rejection for an already-dead session is a quiet drop, not a UI error.
            if (cloudError?.failure == CloudFailure.SCOPE_RESET && !isSessionCurrent(session)) return
            val previous = _state.value.babies[babyId] ?: TogetherBabyState(babyId)
            // CAPACITY gets its own text, other cloud failures use their message(), and non-cloud
            // errors a generic retry text.
            val message =
                when {
                    cloudError == null -> "暂时无法读取数据，请重试。"
                    cloudError.failure == CloudFailure.CAPACITY -> "今日记录较多，暂时无法完整显示。"
                    else -> cloudError.failure.message()
                }
            _state.value =
                _state.value.copy(
                    babies = _state.value.babies + (babyId to previous.copy(loading = false, error = message)),
                )
            // A FORBIDDEN failure asks the host to check the baby list again, which may end the
            // session through reconcile().
            if (cloudError?.failure == CloudFailure.FORBIDDEN) onRecheckBabies()
            // Awaited callers receive the error after it has been recorded in the state.
            if (throwOnFailure) throw error
        }
    }

    /**
     * A baby snapshot may apply only while its originating session is still authoritative AND that
     * baby's epoch is still the one minted at its own load start.
     */
    private fun canApplyResult(
        session: TogetherSession,
        babyId: String,
        expectedEpoch: Long,
    ): Boolean = isSessionCurrent(session) && babyEpochs[babyId] == expectedEpoch

    // These constants hold the same text as the notice literals used in this class.
    companion object {
        const val ENDED_MISSING_BABY_NOTICE = "一起照顾已结束：有宝宝不在可查看的列表中"
        const val PREFERENCE_SAVE_FAILED_NOTICE = "设置暂未保存，下次打开时可能需要重新选择"
    }
}
