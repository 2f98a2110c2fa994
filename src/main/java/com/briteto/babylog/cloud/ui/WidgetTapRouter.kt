/*
 * Turns taps on home-screen widgets into navigation commands for the app. A command is either a
 * single-baby WidgetUiCommand or, while a two-baby Together session is active, a
 * TogetherWidgetCommand, and each is published through a StateFlow that the UI reads and clears by
 * request id. A tap cancels the previous navigation job, takes a new request number and launches a
 * coroutine. That coroutine waits briefly for sign-in, privacy acceptance and repository loading,
 * loads babies, reconciles Together state and then branches on whether Together is active and
 * whether the widget is pinned to a baby. After each suspension it checks that the request is
 * still the latest and the auth identity has not changed, so a stale tap cannot overwrite a newer
 * result; unexpected errors fall back to an OPEN_HOME command.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.data.CloudRepository
import com.briteto.babylog.cloud.model.parseCloudBirthDate
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.together.TogetherController
import com.briteto.babylog.cloud.together.TogetherPairPreference
import com.briteto.babylog.cloud.together.TogetherPreferenceStore
import com.briteto.babylog.cloud.together.TogetherSession
import com.briteto.babylog.widget.WidgetInstanceConfig
import com.briteto.babylog.widget.WidgetTapAction
import com.briteto.babylog.widget.WidgetTargetMode
import com.briteto.babylog.widget.widgetHash
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * Request numbers come from nextNavigationRequest, and currentNavigationRequest returns the newest
 * one, so a job whose number no longer matches is stale. When enabled is false, no collector
 * starts in init and both entry points return null without launching anything.
 */
internal class WidgetTapRouter(
    private val authState: StateFlow<AuthState>,
    internal val accountPrivacyAccepted: StateFlow<Boolean>,
    internal val repository: CloudRepository,
    private val together: TogetherController,
    private val togetherPreferences: TogetherPreferenceStore,
    private val togetherEnabledProvider: () -> Boolean,
    private val featureEnvironment: String,
    private val scope: CoroutineScope,
    internal val login: StateFlow<LoginUiState> = MutableStateFlow(LoginUiState()),
    private val enabled: Boolean = true,
    private val onCancelForegroundWork: () -> Unit = {},
    private val nextNavigationRequest: () -> Long,
    private val currentNavigationRequest: () -> Long,
) {
    // Holds at most one single-baby command; a newer tap replaces it, and the UI clears it through
    // consumeWidgetCommand with the command's request id.
    private val _widgetCommand = MutableStateFlow<WidgetUiCommand?>(null)
    val widgetCommand: StateFlow<WidgetUiCommand?> = _widgetCommand.asStateFlow()

    // Internal, so code in the same module can clear it; the init collector also clears it once
    // the Together session stops being active.
    internal val _togetherWidgetCommand = MutableStateFlow<TogetherWidgetCommand?>(null)
    val togetherWidgetCommand: StateFlow<TogetherWidgetCommand?> = _togetherWidgetCommand.asStateFlow()

    // Set only when a Together-mode tap targets a pinned baby outside the active pair; cleared by
    // cancel, confirm, a new widget tap, reset or the session ending.
    internal val _pendingTogetherWidgetSwitch = MutableStateFlow<PendingTogetherWidgetSwitch?>(null)
    val pendingTogetherWidgetSwitch: StateFlow<PendingTogetherWidgetSwitch?> = _pendingTogetherWidgetSwitch.asStateFlow()

    // Only the most recently launched job is kept; both entry points cancel it before they start a
    // new one.
    private var widgetNavigationJob: Job? = null

    // The collector runs for the lifetime of scope, and distinctUntilChanged means it fires only
    // when the active flag or the session token changes.
    init {
        if (enabled) {
            scope.launch {
                // Drop stale Together commands when the session ends or changes.
                together.state
                    .map { it.active to it.session?.sessionToken }
                    .distinctUntilChanged()
                    .collect { (active, sessionToken) ->
                        // A command or switch prompt is valid only for the session token it was
                        // raised under, so a changed token discards it.
                        ExpiredCommandCollector(this@WidgetTapRouter).emit(sessionToken)
                        // An inactive session has no commands that could still apply, so both
                        // Together flows are emptied here in addition to the expired-command
                        // handling above.
                        if (!active) {
                            _togetherWidgetCommand.value = null
                            _pendingTogetherWidgetSwitch.value = null
                        }
                    }
            }
        }
    }

    // False before any tap and once the latest job has completed or been cancelled.
    val isNavigating: Boolean get() = widgetNavigationJob?.isActive == true

    // Clears every published command and the pending prompt; widgetNavigationJob is not cancelled
    // here.
    fun reset() {
        _widgetCommand.value = null
        _togetherWidgetCommand.value = null
        _pendingTogetherWidgetSwitch.value = null
    }

    // Compare-and-clear inside update: if the UI consumes request 5 while request 6 has already
    // replaced it, request 6 stays published.
    fun consumeWidgetCommand(requestId: Long) {
        _widgetCommand.update { current -> if (current?.requestId == requestId) null else current }
    }

    // Same id-matched clearing as consumeWidgetCommand, applied to the Together command.
    fun consumeTogetherWidgetCommand(requestId: Long) {
        _togetherWidgetCommand.update { current ->
            if (current?.requestId == requestId) null else current
        }
    }

    // Dismisses the switch prompt only if it still belongs to requestId, so a newer prompt is not
    // removed by an old dialog.
    fun cancelWidgetSwitchFromTogether(requestId: Long) {
        _pendingTogetherWidgetSwitch.update { current ->
            if (current?.requestId == requestId) null else current
        }
    }

    // Replays a pending switch: the user leaves Together mode for the pinned baby and the original
    // tap action is dispatched for that baby alone. Returns the launched job, or null if the
    // prompt, user or session no longer matches.
    fun confirmWidgetSwitchFromTogether(requestId: Long): Job? {
        if (!enabled) return null
        val pending = _pendingTogetherWidgetSwitch.value
            ?.takeIf { it.requestId == requestId }
            ?: return null
        // Returning here, before the prompt is cleared, keeps the prompt in place while a Together
        // write is in progress, so the user can confirm it again afterwards.
        if (together.state.value.writing || together.writer.isWriting) return null
        // Cleared before the identity and session checks, so a prompt that fails them is discarded
        // instead of left on screen.
        _pendingTogetherWidgetSwitch.value = null
        val signedIn = authState.value as? AuthState.SignedIn ?: return null
        // The prompt was raised for a different signed-in user.
        if (signedIn.userId != pending.userId) return null
        val togetherSession = together.state.value.session
        // The Together session has been replaced or ended since the prompt was raised, so its
        // pairing assumptions no longer hold.
        if (togetherSession?.sessionToken != pending.expectedSessionToken) return null
        onCancelForegroundWork()
        widgetNavigationJob?.cancel()
        // The request number is taken synchronously, before the launch, so any tap that arrives
        // afterwards supersedes this one.
        val request = nextNavigationRequest()
        widgetNavigationJob = scope.launch {
            try {
                // The target baby is looked up again because the baby list may have changed while
                // the prompt was showing.
                val targetBaby = repository.state.value.babies.firstOrNull { it.id == pending.targetBabyId }
                if (targetBaby != null) {
                    // If exitToSingleBaby reports false, the job ends without publishing any
                    // command.
                    if (!together.exitToSingleBaby(targetBaby.id, false)) return@launch
                    selectSingleBabyAndDispatchWidgetAction(
                        request = request,
                        signedIn = signedIn,
                        targetBabyId = targetBaby.id,
                        action = pending.action,
                    )
                } else {
                    // The target is no longer in the list, so the babies are reloaded and Together
                    // state is reconciled, and no command is published.
                    repository.loadBabies(true)
                    together.reconcile()
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation by a newer tap ends the job quietly instead of
                // reaching the OPEN_HOME fallback below.
                throw e
            } catch (_: Exception) {
                // The fallback publishes only if this is still the latest request and someone is
                // signed in; a selected baby id is attached only outside Together mode.
                val latest = authState.value as? AuthState.SignedIn
                if (request == currentNavigationRequest() && latest != null) {
                    val selected = if (!together.state.value.active) repository.state.value.selectedBabyId else null
                    _widgetCommand.value = WidgetUiCommand(request, latest.userId, selected, WidgetTapAction.OPEN_HOME)
                }
            }
        }
        return widgetNavigationJob
    }

    // Entry point for a widget tap. config may be null, and onPinnedBabyInaccessible is called
    // with the current identity and the pinned id when a pinned baby is missing from the loaded
    // list.
    fun openFromWidget(
        config: WidgetInstanceConfig?,
        action: WidgetTapAction,
        onPinnedBabyInaccessible: suspend (CloudIdentity, String) -> Unit = { _, _ -> },
    ): Job? {
        if (!enabled) return null
        onCancelForegroundWork()
        widgetNavigationJob?.cancel()
        // Any command or switch prompt left from an earlier tap is dropped before the new
        // navigation begins.
        _togetherWidgetCommand.value = null
        _pendingTogetherWidgetSwitch.value = null
        val request = nextNavigationRequest()
        widgetNavigationJob = scope.launch {
            try {
                // Give an in-flight sign-in a moment to settle.
                if (login.value.busy) {
                    // Waits up to 3 seconds for a busy login to finish; on timeout it simply
                    // continues and reads whatever auth state exists.
                    withTimeoutOrNull(3_000L) { login.first { !it.busy } }
                }
                // No command is published when nobody is signed in.
                val signedIn = authState.value as? AuthState.SignedIn ?: return@launch
                if (!accountPrivacyAccepted.value) {
                    // Waits up to 3 seconds for privacy acceptance; the result is rechecked just
                    // below instead of being trusted here.
                    withTimeoutOrNull(3_000L) { accountPrivacyAccepted.first { it } }
                }
                // Each wait above can outlast a newer tap or an auth change, so all three
                // conditions are verified together before any work that depends on them.
                if (request != currentNavigationRequest() ||
                    !signedIn.matchesCurrentAuth() ||
                    !accountPrivacyAccepted.value
                ) return@launch
                // A null accountHash skips the check; a hash belonging to another account opens
                // home without selecting a baby.
                if (config?.accountHash != null && config.accountHash != widgetHash(signedIn.userId)) {
                    _widgetCommand.value = WidgetUiCommand(request, signedIn.userId, null, WidgetTapAction.OPEN_HOME)
                    return@launch
                }
                // Waits up to 5 seconds for an in-progress repository load before loading again.
                if (repository.state.value.loading) {
                    withTimeoutOrNull(5_000L) { repository.state.first { !it.loading } }
                }
                // True when Together is already active or the stored preferences mark the active
                // pair as Together; the value is passed straight to loadBabies.
                val requiredLoads = together.state.value.active || hasActiveTogetherPreference(signedIn.userId)
                repository.loadBabies(requiredLoads)
                // Loading can suspend for a long time, so staleness and identity are checked
                // again.
                if (request != currentNavigationRequest() || !signedIn.matchesCurrentAuth()) return@launch
                // Reconciling before the branch below means the active check reads Together state
                // that reflects the freshly loaded babies.
                together.reconcile()
                when {
                    together.state.value.active -> handleTogetherWidgetTap(
                        request, signedIn, config, action, onPinnedBabyInaccessible,
                    )
                    config?.targetMode == WidgetTargetMode.PINNED_BABY -> {
                        // A pinned widget with no stored baby id falls back to home.
                        val pinnedId = config.pinnedBabyId ?: run {
                            _widgetCommand.value = WidgetUiCommand(request, signedIn.userId, null, WidgetTapAction.OPEN_HOME)
                            return@launch
                        }
                        val pinnedBaby = repository.state.value.babies.firstOrNull { it.id == pinnedId }
                        // The pinned baby is not in the loaded list: the caller is told through
                        // the callback, and home opens with no baby.
                        if (pinnedBaby == null) {
                            onPinnedBabyInaccessible(
                                CloudIdentity(signedIn.userId, signedIn.generation, signedIn.sessionId),
                                pinnedId,
                            )
                            _widgetCommand.value = WidgetUiCommand(request, signedIn.userId, null, WidgetTapAction.OPEN_HOME)
                        } else {
                            selectSingleBabyAndDispatchWidgetAction(request, signedIn, pinnedBaby.id, action)
                        }
                    }
                    else -> {
                        // Follow-current mode acts on whichever baby the repository has selected.
                        val babies = repository.state.value.babies
                        val selected = repository.state.value.selectedBabyId
                        when {
                            // Nothing is selected yet: the cached selection is used if that baby
                            // is still listed, otherwise the first baby. Example: cached "b2" with
                            // babies [b1, b3] selects b1. The list is read again after the cache
                            // lookup.
                            selected == null && babies.isNotEmpty() -> {
                                val identity = CloudIdentity(signedIn.userId, signedIn.generation, signedIn.sessionId)
                                val cached = repository.cachedSelectedBabyId(identity)
                                val currentBabies = repository.state.value.babies
                                val target = cached?.takeIf { id -> currentBabies.any { it.id == id } }
                                    ?: currentBabies.first().id
                                repository.selectBaby(target)
                            }
                            // The selection is valid and the action records something, so changes
                            // are refreshed first; if the refresh leaves no selection while the
                            // baby is still listed, the baby is selected again.
                            selected != null && babies.any { it.id == selected } && action != WidgetTapAction.OPEN_HOME -> {
                                repository.refreshChanges()
                                if (
                                    request == currentNavigationRequest() &&
                                    signedIn.matchesCurrentAuth() &&
                                    repository.state.value.selectedBabyId == null &&
                                    repository.state.value.babies.any { it.id == selected }
                                ) {
                                    repository.selectBaby(selected)
                                }
                            }
                        }
                        // Runs after either branch, or after neither; with no babies, the
                        // selection stays null and the result is OPEN_HOME.
                        dispatchSingleBabyWidgetCommand(request, signedIn, action)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                val latest = authState.value as? AuthState.SignedIn
                if (request == currentNavigationRequest() && latest != null) {
                    val selected = if (!together.state.value.active) repository.state.value.selectedBabyId else null
                    _widgetCommand.value = WidgetUiCommand(request, latest.userId, selected, WidgetTapAction.OPEN_HOME)
                }
            }
        }
        return widgetNavigationJob
    }

    // Two states match only with equal generation and, when signed in, the same user and session.
    // Example: same user with a new sessionId gives false; a non-signed-in state matches only
    // SignedOut.
    private fun AuthState.matchesIdentity(other: AuthState): Boolean =
        generation == other.generation && when (this) {
            is AuthState.SignedIn -> other is AuthState.SignedIn && userId == other.userId && sessionId == other.sessionId
            else -> other is AuthState.SignedOut
        }

    // Compares an identity captured earlier with the live auth state.
    private fun AuthState.matchesCurrentAuth(): Boolean = matchesIdentity(authState.value)

    // True only when the feature is enabled, the stored active pair has exactly two distinct ids
    // and that pair's preference is TOGETHER; any exception from the store counts as false.
    private fun hasActiveTogetherPreference(userId: String): Boolean {
        if (!togetherEnabledProvider()) return false
        val pair = runCatching {
            togetherPreferences.activePair(featureEnvironment, userId)
        }.getOrNull() ?: return false
        // Rejects malformed pairs, such as ["a", "a"] or a single id.
        if (pair.size != 2 || pair[0] == pair[1]) return false
        return runCatching {
            togetherPreferences.pairPreference(featureEnvironment, userId, pair[0], pair[1])
        }.getOrNull() == TogetherPairPreference.TOGETHER
    }

    // Makes targetBabyId the selected baby, then dispatches the action. Selecting a different baby
    // loads it; re-selecting the same baby is skipped, and changes are refreshed instead unless
    // the action only opens home.
    private suspend fun selectSingleBabyAndDispatchWidgetAction(
        request: Long,
        signedIn: AuthState.SignedIn,
        targetBabyId: String,
        action: WidgetTapAction,
    ) {
        if (repository.state.value.selectedBabyId != targetBabyId) {
            repository.selectBaby(targetBabyId)
        } else if (action != WidgetTapAction.OPEN_HOME) {
            repository.refreshChanges()
        }
        // Repair step: if the selection was cleared along the way while the target is still
        // listed, it is selected again, but only for the current request and identity.
        if (
            request == currentNavigationRequest() &&
            signedIn.matchesCurrentAuth() &&
            repository.state.value.selectedBabyId == null &&
            repository.state.value.babies.any { it.id == targetBabyId }
        ) {
            repository.selectBaby(targetBabyId)
        }
        dispatchSingleBabyWidgetCommand(request, signedIn, action)
    }

    // Builds the final single-baby command synchronously from the repository's current state;
    // every path writes exactly one command unless the request is stale.
    private fun dispatchSingleBabyWidgetCommand(
        request: Long,
        signedIn: AuthState.SignedIn,
        action: WidgetTapAction,
    ) {
        // A stale request or changed identity publishes nothing.
        if (request != currentNavigationRequest() || !signedIn.matchesCurrentAuth()) return
        val state = repository.state.value
        val baby = state.babies.firstOrNull { it.id == state.selectedBabyId }
        // Recording needs a listed baby, no pending verification, write access and either an
        // online state or offline eligibility. Example: offline with offlineEligible false gives
        // OPEN_HOME with the baby id.
        val dataReady = baby != null && !state.requiresVerification && state.canWrite &&
            (!state.offline || state.offlineEligible)
        // The baby id is kept in the home command, and is null when no selected baby was found.
        if (baby == null || action == WidgetTapAction.OPEN_HOME || !dataReady) {
            _widgetCommand.value = WidgetUiCommand(request, signedIn.userId, baby?.id, WidgetTapAction.OPEN_HOME)
            return
        }
        // Each recording action below is allowed only when its category is in this tracking set;
        // otherwise it opens home.
        val tracking = HomeTrackingPolicy.enabled(baby.raw)
        // A poop-only diaper scope blocks the pee and both actions but not the poop action.
        val diaperScopePoopOnly = text(baby.raw, "diaper_tracking_scope") == "poop_only"
        val now = Instant.now()
        val zone = ZoneId.systemDefault()
        // A birth date that cannot be parsed becomes null instead of aborting the dispatch.
        val birthDate = runCatching { parseCloudBirthDate(baby.birthDate, zone) }.getOrNull()
        val status = homeStatus(
            babyId = baby.id,
            events = state.events,
            now = now,
            zone = zone,
            birth = birthDate,
            olderUnloaded = state.hasMore,
            loadedFrom = state.loadedFrom,
            openSleep = state.openSleep,
            openSleepKnown = state.openSleepKnown,
        )
        // Here the computed status is used only for its ongoing sleep.
        val ongoing = status.sleep.ongoing
        val openHome = WidgetUiCommand(request, signedIn.userId, baby.id, WidgetTapAction.OPEN_HOME)
        val command = when (action) {
            WidgetTapAction.RECORD_FEEDING,
            WidgetTapAction.RECORD_FORMULA,
            WidgetTapAction.RECORD_BREAST_BOTTLE,
            WidgetTapAction.RECORD_NURSING,
            WidgetTapAction.RECORD_WATER,
            WidgetTapAction.RECORD_SOLID ->
                if ("feeding" in tracking) WidgetUiCommand(request, signedIn.userId, baby.id, action) else openHome
            WidgetTapAction.RECORD_DIAPER_POOP -> if ("diaper" in tracking)
                WidgetUiCommand(request, signedIn.userId, baby.id, action) else openHome
            WidgetTapAction.RECORD_DIAPER_PEE,
            WidgetTapAction.RECORD_DIAPER_BOTH -> if ("diaper" in tracking && !diaperScopePoopOnly)
                WidgetUiCommand(request, signedIn.userId, baby.id, action) else openHome
            // If a sleep is already running and editable, a sleep tap becomes RECORD_WAKE and
            // carries the ongoing record's raw form as a string; an uneditable running sleep opens
            // home.
            WidgetTapAction.RECORD_SLEEP -> when {
                "sleep" !in tracking -> openHome
                ongoing != null -> when {
                    repository.canEdit(ongoing) -> WidgetUiCommand(
                        request, signedIn.userId, baby.id, WidgetTapAction.RECORD_WAKE, ongoing.raw.toString(),
                    )
                    else -> openHome
                }
                else -> WidgetUiCommand(request, signedIn.userId, baby.id, WidgetTapAction.RECORD_SLEEP)
            }
            // Waking needs a tracked, running sleep that this user can edit.
            WidgetTapAction.RECORD_WAKE -> when {
                "sleep" !in tracking || ongoing == null -> openHome
                !repository.canEdit(ongoing) -> openHome
                else -> WidgetUiCommand(
                    request, signedIn.userId, baby.id, WidgetTapAction.RECORD_WAKE, ongoing.raw.toString(),
                )
            }
            // Together-only actions have no single-baby meaning, so they open home.
            WidgetTapAction.OPEN_HOME,
            WidgetTapAction.RECORD_TOGETHER_FIRST_SLEEP,
            WidgetTapAction.RECORD_TOGETHER_FIRST_WAKE,
            WidgetTapAction.RECORD_TOGETHER_SECOND_SLEEP,
            WidgetTapAction.RECORD_TOGETHER_SECOND_WAKE -> openHome
        }
        _widgetCommand.value = command
    }

    // Used while Together is active. A home command is published first, and a Together command is
    // added on top once the session has refreshed; without a session, nothing is published.
    private suspend fun handleTogetherWidgetTap(
        request: Long,
        signedIn: AuthState.SignedIn,
        config: WidgetInstanceConfig?,
        action: WidgetTapAction,
        onPinnedBabyInaccessible: suspend (CloudIdentity, String) -> Unit,
    ) {
        val activeSession = together.state.value.session ?: return
        // In Together mode a pinned widget is checked against the active pair before anything
        // else.
        if (config?.targetMode == WidgetTargetMode.PINNED_BABY) {
            val pinnedId = config.pinnedBabyId ?: run {
                _widgetCommand.value = WidgetUiCommand(request, signedIn.userId, null, WidgetTapAction.OPEN_HOME)
                return
            }
            val pinnedBaby = repository.state.value.babies.firstOrNull { it.id == pinnedId }
            if (pinnedBaby == null) {
                onPinnedBabyInaccessible(
                    CloudIdentity(signedIn.userId, signedIn.generation, signedIn.sessionId),
                    pinnedId,
                )
                _widgetCommand.value = WidgetUiCommand(request, signedIn.userId, null, WidgetTapAction.OPEN_HOME)
                return
            }
            // The pinned baby is accessible but outside the pair: home opens and a switch prompt
            // records the session token and the action, so confirmWidgetSwitchFromTogether can
            // replay the tap.
            if (pinnedId !in activeSession.babyIds) {
                together.refresh()
                _widgetCommand.value = WidgetUiCommand(request, signedIn.userId, null, WidgetTapAction.OPEN_HOME)
                _pendingTogetherWidgetSwitch.value = PendingTogetherWidgetSwitch(
                    requestId = request,
                    userId = signedIn.userId,
                    expectedSessionToken = activeSession.sessionToken,
                    targetBabyId = pinnedBaby.id,
                    targetBabyName = pinnedBaby.name,
                    action = action,
                )
                return
            }
        }
        // Home is published before the refresh, so the user sees a screen even if no Together
        // command follows.
        _widgetCommand.value = WidgetUiCommand(request, signedIn.userId, null, WidgetTapAction.OPEN_HOME)
        together.refresh()
        // Waits up to 5 seconds for the same session to finish loading; on timeout it continues to
        // the checks below, which may still pass.
        withTimeoutOrNull(5_000L) {
            together.state.first { it.session?.sessionToken == activeSession.sessionToken && !it.anyLoading }
        }
        if (request != currentNavigationRequest() || !signedIn.matchesCurrentAuth()) return
        val readySession = together.state.value.session
        // A replaced or ended session yields no Together command.
        if (readySession?.sessionToken != activeSession.sessionToken) return
        // A null pinned id returns from the whole method, leaving only the home command.
        val command = if (config?.targetMode == WidgetTargetMode.PINNED_BABY) {
            resolveInPairPinnedTogetherCommand(
                request,
                signedIn,
                activeSession,
                config.pinnedBabyId ?: return,
                action,
            )
        } else {
            resolveFollowCurrentTogetherCommand(request, signedIn, activeSession, action)
        }
        // The resolvers can suspend on network reads, so the request, identity and session token
        // are checked one last time before publishing.
        if (command != null && request == currentNavigationRequest() && signedIn.matchesCurrentAuth()) {
            val finalSession = together.state.value.session
            if (finalSession?.sessionToken == activeSession.sessionToken) {
                _togetherWidgetCommand.value = command
            }
        }
    }

    // Maps a tap on a widget pinned to a baby inside the pair. The baby must be present in
    // Together state and writable, and each sheet is preselected to that baby alone; unsupported
    // or untracked actions return null.
    private suspend fun resolveInPairPinnedTogetherCommand(
        request: Long,
        signedIn: AuthState.SignedIn,
        activeSession: TogetherSession,
        pinnedId: String,
        action: WidgetTapAction,
    ): TogetherWidgetCommand? {
        val baby = together.state.value.babies[pinnedId] ?: return null
        if (!baby.writable) return null
        return when (action) {
            // Feeding and formula both open the feeding sheet with the "formula" method.
            WidgetTapAction.RECORD_FEEDING,
            WidgetTapAction.RECORD_FORMULA ->
                if ("feeding" in baby.trackingTypes)
                    TogetherWidgetCommand.OpenDualSheet(
                        requestId = request,
                        userId = signedIn.userId,
                        expectedSessionToken = activeSession.sessionToken,
                        mode = TogetherDualRecordMode.FEEDING,
                        initialSelectedIds = listOf(pinnedId),
                        initialFeedMethod = "formula",
                    ) else null
            WidgetTapAction.RECORD_BREAST_BOTTLE ->
                if ("feeding" in baby.trackingTypes)
                    TogetherWidgetCommand.OpenDualSheet(
                        requestId = request,
                        userId = signedIn.userId,
                        expectedSessionToken = activeSession.sessionToken,
                        mode = TogetherDualRecordMode.FEEDING,
                        initialSelectedIds = listOf(pinnedId),
                        initialFeedMethod = "bottle",
                    ) else null
            WidgetTapAction.RECORD_NURSING -> if ("feeding" in baby.trackingTypes)
                TogetherWidgetCommand.OpenDualSheet(
                    request,
                    signedIn.userId,
                    activeSession.sessionToken,
                    TogetherDualRecordMode.FEEDING,
                    listOf(pinnedId),
                    "direct",
                ) else null
            WidgetTapAction.RECORD_WATER ->
                if ("feeding" in baby.trackingTypes)
                    TogetherWidgetCommand.OpenDualSheet(
                        requestId = request,
                        userId = signedIn.userId,
                        expectedSessionToken = activeSession.sessionToken,
                        mode = TogetherDualRecordMode.FEEDING,
                        initialSelectedIds = listOf(pinnedId),
                        initialFeedMethod = "water",
                    ) else null
            // Solids open the scoped editor for the pinned baby instead of the two-baby sheet.
            WidgetTapAction.RECORD_SOLID -> if ("feeding" in baby.trackingTypes)
                TogetherWidgetCommand.OpenScopedEditor(
                    request,
                    signedIn.userId,
                    activeSession.sessionToken,
                    pinnedId,
                    "solid",
                    null,
                    false,
                ) else null
            WidgetTapAction.RECORD_DIAPER_POOP -> if ("diaper" in baby.trackingTypes)
                TogetherWidgetCommand.OpenDualSheet(
                    requestId = request,
                    userId = signedIn.userId,
                    expectedSessionToken = activeSession.sessionToken,
                    mode = TogetherDualRecordMode.DIAPER,
                    initialSelectedIds = listOf(pinnedId),
                    initialDiaperType = "poop",
                ) else null
            // Pee and both are refused for a baby whose diaper scope is poop_only.
            WidgetTapAction.RECORD_DIAPER_PEE -> if (
                "diaper" in baby.trackingTypes && baby.diaperScope != "poop_only"
            )
                TogetherWidgetCommand.OpenDualSheet(
                    requestId = request,
                    userId = signedIn.userId,
                    expectedSessionToken = activeSession.sessionToken,
                    mode = TogetherDualRecordMode.DIAPER,
                    initialSelectedIds = listOf(pinnedId),
                    initialDiaperType = "pee",
                ) else null
            WidgetTapAction.RECORD_DIAPER_BOTH -> if (
                "diaper" in baby.trackingTypes && baby.diaperScope != "poop_only"
            )
                TogetherWidgetCommand.OpenDualSheet(
                    requestId = request,
                    userId = signedIn.userId,
                    expectedSessionToken = activeSession.sessionToken,
                    mode = TogetherDualRecordMode.DIAPER,
                    initialSelectedIds = listOf(pinnedId),
                    initialDiaperType = "both",
                ) else null
            // Sleep and wake are delegated, and wake forces the authoritative ongoing-sleep
            // lookup.
            WidgetTapAction.RECORD_SLEEP -> resolveTogetherSleepEditor(
                request,
                signedIn,
                activeSession,
                pinnedId,
                forceWake = false,
            )
            WidgetTapAction.RECORD_WAKE -> resolveTogetherSleepEditor(
                request,
                signedIn,
                activeSession,
                pinnedId,
                forceWake = true,
            )
            // Pair-position actions and OPEN_HOME produce no Together command in pinned mode.
            WidgetTapAction.OPEN_HOME,
            WidgetTapAction.RECORD_TOGETHER_FIRST_SLEEP,
            WidgetTapAction.RECORD_TOGETHER_FIRST_WAKE,
            WidgetTapAction.RECORD_TOGETHER_SECOND_SLEEP,
            WidgetTapAction.RECORD_TOGETHER_SECOND_WAKE -> null
        }
    }

    // Maps a tap on a follow-current widget to a command for the whole pair. An action is offered
    // when at least one paired baby supports it, and sheets open with no preselection.
    private suspend fun resolveFollowCurrentTogetherCommand(
        request: Long,
        signedIn: AuthState.SignedIn,
        activeSession: TogetherSession,
        action: WidgetTapAction,
    ): TogetherWidgetCommand? {
        // Paired ids missing from Together state are dropped, so the checks below consider only
        // babies that have loaded.
        val babies = activeSession.babyIds.mapNotNull { together.state.value.babies[it] }
        val writableDiaperIds = babies.filter { it.writable && "diaper" in it.trackingTypes }
        val hasWritableFeeding = babies.any { it.writable && "feeding" in it.trackingTypes }
        return when (action) {
            WidgetTapAction.RECORD_FEEDING,
            WidgetTapAction.RECORD_FORMULA -> if (hasWritableFeeding)
                TogetherWidgetCommand.OpenDualSheet(
                    request,
                    signedIn.userId,
                    activeSession.sessionToken,
                    TogetherDualRecordMode.FEEDING,
                    initialSelectedIds = null,
                    initialFeedMethod = "formula",
                ) else null
            WidgetTapAction.RECORD_BREAST_BOTTLE ->
                if (hasWritableFeeding)
                    TogetherWidgetCommand.OpenDualSheet(
                        requestId = request,
                        userId = signedIn.userId,
                        expectedSessionToken = activeSession.sessionToken,
                        mode = TogetherDualRecordMode.FEEDING,
                        initialSelectedIds = null,
                        initialFeedMethod = "bottle",
                    ) else null
            WidgetTapAction.RECORD_WATER ->
                if (hasWritableFeeding)
                    TogetherWidgetCommand.OpenDualSheet(
                        requestId = request,
                        userId = signedIn.userId,
                        expectedSessionToken = activeSession.sessionToken,
                        mode = TogetherDualRecordMode.FEEDING,
                        initialSelectedIds = null,
                        initialFeedMethod = "water",
                    ) else null
            // Solids need a single baby, so a chooser opens instead of the two-baby sheet.
            WidgetTapAction.RECORD_SOLID -> if (hasWritableFeeding)
                TogetherWidgetCommand.OpenBabyChooser(
                    request,
                    signedIn.userId,
                    activeSession.sessionToken,
                    "solid",
                ) else null
            WidgetTapAction.RECORD_DIAPER_POOP -> if (writableDiaperIds.isNotEmpty())
                TogetherWidgetCommand.OpenDualSheet(
                    requestId = request,
                    userId = signedIn.userId,
                    expectedSessionToken = activeSession.sessionToken,
                    mode = TogetherDualRecordMode.DIAPER,
                    initialSelectedIds = null,
                    initialDiaperType = "poop",
                ) else null
            // The first and second actions target the session's firstBabyId or secondBabyId.
            WidgetTapAction.RECORD_TOGETHER_FIRST_SLEEP -> resolveTogetherSleepEditor(
                request,
                signedIn,
                activeSession,
                activeSession.firstBabyId,
                forceWake = false,
            )
            // Offered if any writable diaper baby is not poop_only. Example: baby A is poop_only
            // and baby B is full scope, so the sheet opens.
            WidgetTapAction.RECORD_DIAPER_PEE ->
                if (writableDiaperIds.any { it.diaperScope != "poop_only" })
                    TogetherWidgetCommand.OpenDualSheet(
                        requestId = request,
                        userId = signedIn.userId,
                        expectedSessionToken = activeSession.sessionToken,
                        mode = TogetherDualRecordMode.DIAPER,
                        initialSelectedIds = null,
                        initialDiaperType = "pee",
                    ) else null
            WidgetTapAction.RECORD_DIAPER_BOTH -> if (
                writableDiaperIds.any { it.diaperScope != "poop_only" }
            )
                TogetherWidgetCommand.OpenDualSheet(
                    requestId = request,
                    userId = signedIn.userId,
                    expectedSessionToken = activeSession.sessionToken,
                    mode = TogetherDualRecordMode.DIAPER,
                    initialSelectedIds = null,
                    initialDiaperType = "both",
                ) else null
            WidgetTapAction.RECORD_TOGETHER_FIRST_WAKE -> resolveTogetherSleepEditor(
                request,
                signedIn,
                activeSession,
                activeSession.firstBabyId,
                forceWake = true,
            )
            WidgetTapAction.RECORD_TOGETHER_SECOND_SLEEP -> resolveTogetherSleepEditor(
                request,
                signedIn,
                activeSession,
                activeSession.secondBabyId,
                forceWake = false,
            )
            WidgetTapAction.RECORD_TOGETHER_SECOND_WAKE -> resolveTogetherSleepEditor(
                request,
                signedIn,
                activeSession,
                activeSession.secondBabyId,
                forceWake = true,
            )
            // These actions have no follow-current Together mapping; the caller is left with only
            // the home command.
            WidgetTapAction.RECORD_NURSING,
            WidgetTapAction.RECORD_SLEEP,
            WidgetTapAction.RECORD_WAKE,
            WidgetTapAction.OPEN_HOME -> null
        }
    }

    // Returns a sleep editor for one paired baby, or null. The baby must be writable and track
    // sleep. forceWake edits the authoritative ongoing sleep or returns null. Otherwise a fresh
    // sleep opens unless a cached open sleep exists; then the authoritative read decides, and a
    // caregiver may start a new sleep only over a cached sleep they recorded.
    private suspend fun resolveTogetherSleepEditor(
        request: Long,
        signedIn: AuthState.SignedIn,
        activeSession: TogetherSession,
        targetBabyId: String,
        forceWake: Boolean,
    ): TogetherWidgetCommand.OpenScopedEditor? {
        val baby = together.state.value.babies[targetBabyId] ?: return null
        if (!baby.writable || "sleep" !in baby.trackingTypes) return null
        // The cached open sleep falls back to the home status's ongoing sleep when openSleep is
        // null.
        val cachedOpenSleep = baby.openSleep ?: baby.homeStatus?.sleep?.ongoing
        if (forceWake) {
            // getOrNull turns a failed read into null, which gives no command in wake mode.
            val authoritative = together.writer.readAuthoritativeOngoingSleep(targetBabyId).getOrNull()
            // The read can suspend, so the request, identity and session are rechecked before its
            // result is used.
            if (request != currentNavigationRequest() || !signedIn.matchesCurrentAuth()) return null
            if (together.state.value.session?.sessionToken != activeSession.sessionToken) return null
            val ongoing = authoritative ?: return null
            return TogetherWidgetCommand.OpenScopedEditor(
                request,
                signedIn.userId,
                activeSession.sessionToken,
                targetBabyId,
                "sleep",
                ongoing.raw.toString(),
                true,
            )
        }

        // With no cached open sleep, a new sleep editor opens without any network read.
        if (cachedOpenSleep == null) {
            return TogetherWidgetCommand.OpenScopedEditor(
                request,
                signedIn.userId,
                activeSession.sessionToken,
                targetBabyId,
                "sleep",
                null,
                false,
            )
        }
        val authoritative = together.writer.readAuthoritativeOngoingSleep(targetBabyId).getOrNull()
        if (request != currentNavigationRequest() || !signedIn.matchesCurrentAuth()) return null
        if (together.state.value.session?.sessionToken != activeSession.sessionToken) return null
        // The server still reports a running sleep, so the editor opens on that record with the
        // true flag, as in wake mode.
        if (authoritative != null) return TogetherWidgetCommand.OpenScopedEditor(
            request,
            signedIn.userId,
            activeSession.sessionToken,
            targetBabyId,
            "sleep",
            authoritative.raw.toString(),
            true,
        )
        // The cached sleep was not confirmed. Non-caregivers get a new sleep editor; a caregiver
        // gets one only if the cached sleep's recorded_by_user_id is their own id, otherwise the
        // result is null.
        return if (baby.role != "caregiver" || text(cachedOpenSleep.raw, "recorded_by_user_id") == signedIn.userId)
            TogetherWidgetCommand.OpenScopedEditor(
                request,
                signedIn.userId,
                activeSession.sessionToken,
                targetBabyId,
                "sleep",
                null,
                false,
            )
        else null
    }

}
