/*
 * Connects the screens to the cloud features. It wraps the auth, cloud, family, rights and
 * reminder repositories, exposes their state flows alongside its own login, stats, day-timeline,
 * work and timer flows, and turns UI calls into coroutines on viewModelScope. Many actions go
 * through performWork, performAuth or performLogin. These capture the session generation (and, for
 * performWork, the selected baby) before launching, then drop or silence the outcome once those
 * change. When cloud sync is enabled, collectors started in init keep timers, reminders,
 * supplements and Together notices in step with session, consent and selection changes, while
 * timerLock serializes every nursing-timer read-modify-write.
 */
package com.briteto.babylog.cloud.ui

import androidx.lifecycle.ViewModel
import com.briteto.babylog.cloud.audit.AuditController
import com.briteto.babylog.cloud.auth.AuthRepository
import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.baseline.BaselineBatchStore
import com.briteto.babylog.cloud.data.CloudRepository
import com.briteto.babylog.cloud.family.FamilyException
import com.briteto.babylog.cloud.family.FamilyRepository
import com.briteto.babylog.cloud.family.familyMessage
import com.briteto.babylog.cloud.food.FoodController
import com.briteto.babylog.cloud.growth.FreeGrowthController
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.cloud.records.NursingTimerState
import com.briteto.babylog.cloud.records.NursingTimerStore
import com.briteto.babylog.cloud.rights.RightsRepository
import com.briteto.babylog.cloud.supplements.FreeSupplementsController
import com.briteto.babylog.cloud.supplements.SupplementRequestStore
import com.briteto.babylog.cloud.together.TogetherController
import com.briteto.babylog.cloud.together.TogetherPreferenceStore
import com.briteto.babylog.privacy.PrivacyConsentStore
import com.briteto.babylog.reminders.ReminderCoordinator
import com.briteto.babylog.telemetry.TelemetryRuntime
import com.briteto.babylog.telemetry.TelemetrySession
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlin.Pair
import android.content.Context
import androidx.lifecycle.viewModelScope
import com.briteto.babylog.BabyLogApplication
import com.briteto.babylog.cloud.baseline.baselineBatchStore
import com.briteto.babylog.cloud.food.FoodAcknowledgementStore
import com.briteto.babylog.cloud.supplements.supplementRequestStore
import com.briteto.babylog.cloud.together.togetherPreferenceStore
import com.briteto.babylog.reminders.ReminderKind
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.records.NursingTimerScope
import com.briteto.babylog.cloud.supplements.SupplementScope
import com.briteto.babylog.cloud.together.TogetherBabyState
import com.briteto.babylog.cloud.together.TogetherPairPreference
import com.briteto.babylog.cloud.together.TogetherSession
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.flow.first
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.together.TogetherWriteOutcome
import android.app.Application
import com.briteto.babylog.cloud.supplements.SupplementPlan
import com.briteto.babylog.widget.WidgetInstanceConfig
import com.briteto.babylog.widget.WidgetTapAction
import java.time.LocalDate
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.model.growthRecordTypes
import com.briteto.babylog.cloud.records.NursingTimerSaveTarget
import com.briteto.babylog.telemetry.TelemetryEvent
import com.briteto.babylog.telemetry.TelemetryInputMethod
import com.briteto.babylog.telemetry.TelemetryProperties
import com.briteto.babylog.telemetry.TelemetrySource
import com.briteto.babylog.telemetry.telemetryRecordKind
import com.briteto.babylog.telemetry.telemetrySession
import com.briteto.babylog.cloud.model.CloudException
import com.briteto.babylog.telemetry.DiagnosticOperation
import com.briteto.babylog.telemetry.DiagnosticResult
import com.briteto.babylog.telemetry.telemetryError
import com.briteto.babylog.cloud.auth.AuthException
import com.briteto.babylog.cloud.auth.AuthFailure
import com.briteto.babylog.telemetry.DiagnosticSpan
import androidx.lifecycle.ViewModelProvider
import com.briteto.babylog.cloud.rights.AccountDeletionReceipt
import com.briteto.babylog.cloud.rights.BabyDeletionReceipt

/**
 * Internal members below can be reached from other code in this module, while private ones are
 * used only inside this class.
 * The constructor is internal, so code outside this module must obtain instances through factory.
 */
class CloudViewModel internal constructor(
    internal val auth: AuthRepository,
    val repository: CloudRepository,
    private val enabled: Boolean,
    internal val family: FamilyRepository,
    internal val timerStore: NursingTimerStore,
    val privacy: PrivacyConsentStore,
    val rights: RightsRepository,
    val reminders: ReminderCoordinator,
    internal val startCloudServices: () -> Unit,
    internal val featureEnvironment: String,
    applicationContext: Context?,
    internal val telemetry: TelemetryRuntime?,
    private val onLoginCompleted: (TelemetrySession) -> Unit,
    internal val onLogoutCompleted: suspend () -> Unit,
) : ViewModel() {
    /**
     * The audit controller shares the auth and cloud repositories and runs on viewModelScope, so
     * its coroutines are cancelled together with this ViewModel's.
     */
    internal val audit = AuditController(auth, repository, viewModelScope)
    /**
     * Every staleness check in this class (matchesAuth, isCurrent, performWork) compares a
     * captured state against the current value of this flow.
     */
    internal val session: StateFlow<AuthState> = auth.state
    /**
     * The repository's state is exposed as is. selectedBabyId, babies, canWrite, offline and error
     * are all read from its current value rather than from a copy held here.
     */
    val cloud: StateFlow<CloudState> = repository.state
    /**
     * Only this class writes the login state. performAuth sets busy and error, and notice sets the
     * notice text. Other code sees the read-only login flow.
     */
    private val mutableLogin =
        MutableStateFlow(LoginUiState())
    internal val login = mutableLogin.asStateFlow()
    /**
     * Written by loadStats and cleared by resetPresentation. Each result is paired with statsJob
     * and statsRequest so that late results can be discarded.
     */
    internal val mutableStats = MutableStateFlow(StatsUiState())
    internal val stats = mutableStats.asStateFlow()
    /**
     * Written by loadDayTimeline and cleared by resetPresentation. dayJob and dayRequest decide
     * whether a finished load may still write here.
     */
    internal val mutableDayTimeline =
        MutableStateFlow(DayTimelineUiState())
    internal val dayTimeline = mutableDayTimeline.asStateFlow()
    /**
     * Holds notices, errors, undo data and the logout confirmation fields. performWork writes its
     * failure notice here, and cancelLogout and clearError reset parts of it.
     */
    internal val mutableWork = MutableStateFlow(CloudWorkUiState())
    internal val work = mutableWork.asStateFlow()
    /**
     * The controller is handed a callback that cancels the VACCINE reminder for whatever value the
     * controller passes it.
     */
    internal val freeGrowth =
        FreeGrowthController(auth, repository, viewModelScope) { reminders.cancel(ReminderKind.VACCINE, it) }
    /**
     * Food acknowledgements are kept in a store built from the application context and the feature
     * environment, so they are separated per environment.
     */
    internal val foodController =
        FoodController(
            auth = auth,
            records = repository,
            scope = viewModelScope,
            acknowledgements = FoodAcknowledgementStore(applicationContext, featureEnvironment),
        )
    /**
     * Both request stores are keyed by the feature environment. clearFeatureReceipts removes one
     * account's entries from each of them when that account's data is wiped.
     */
    private val supplementRequests = supplementRequestStore(applicationContext, featureEnvironment)
    private val baselineRequests = baselineBatchStore(applicationContext, featureEnvironment)
    /**
     * When the context is the BabyLogApplication, its shared preference store is reused. With any
     * other context, or with null, a store is built from the context and the environment.
     */
    private val togetherPreferences =
        (applicationContext as? BabyLogApplication)?.togetherPreferences
            ?: togetherPreferenceStore(applicationContext, featureEnvironment)

    // Together needs cloud sync and, when running inside the app, its application-level switch.
    private val togetherEnabledProvider = {
        enabled && ((applicationContext as? BabyLogApplication)?.togetherEnabled ?: true)
    }
    /**
     * Supplement reminder settings are read and written through the reminder coordinator. After a
     * change, remindersChanged calls rescheduleSupplementReminders, which re-checks identity and
     * selection before touching any schedule.
     */
    internal val freeSupplements =
        FreeSupplementsController(
            records = repository,
            coroutineScope = viewModelScope,
            environment = featureEnvironment,
            readReminder = { scope, planId -> reminders.supplementSetting(scope, planId) },
            writeReminder = { scope, planId, setting -> reminders.setSupplementSetting(scope, planId, setting) },
            remindersChanged = { rescheduleSupplementReminders() },
            requestStore = supplementRequests,
        )
    /**
     * verifiedAccount and selectionVersion are passed as lambdas, so the controller reads their
     * values at call time rather than at construction. The callbacks route Together events back
     * into this view model's selection, refresh and widget handling.
     */
    internal val together =
        TogetherController(
            gateway = repository.gateway,
            authState = auth.state,
            cloudState = repository.state,
            verifiedAccount = { repository.verifiedAccount },
            selectionVersion = { repository.selectionVersion },
            accountAccepted = privacy::cloudAccountAccepted,
            preferences = togetherPreferences,
            environment = featureEnvironment,
            scope = viewModelScope,
            enabledProvider = togetherEnabledProvider,
            onSelectSingleBaby = { partnerBabyId ->
                select(partnerBabyId)
            },
            onRecheckBabies = { performWork { repository.refreshBabies() } },
            onRefreshSelectedSingleBaby = { affectedBabyIds, requiresCatalogRefresh ->
                if (cloud.value.selectedBabyId in affectedBabyIds) {
                    // A refresh happens only when the currently selected baby is among the
                    // affected ids. Supplements are also reloaded when the catalog itself needs
                    // refreshing.
                    repository.refreshChanges()
                    if (requiresCatalogRefresh) freeSupplements.load()
                }
            },
            onBabiesMutated = { currentIdentity, widgetBabyIds ->
                (applicationContext as? BabyLogApplication)
                    ?.widgetCoordinator
                    ?.onBabiesMutated(currentIdentity, widgetBabyIds)
            },
            onBabySnapshotLoaded = { readyIdentity, readyBabyId, target ->
                viewModelScope.launch {
                    // The callback is not suspending, so the reschedule runs in its own coroutine
                    // on viewModelScope and finishes after the callback has returned.
                    togetherSupplementAttempt(readyIdentity, readyBabyId, target)
                }
            },
            onSessionChanged = { session ->
                (applicationContext as? BabyLogApplication)
                    ?.widgetCoordinator
                    ?.onTogetherSessionChanged(session)
            },
        )
    /**
     * The nursing timer shown for the selected baby, or null for none. setTimer, saveNow,
     * adjustNursingStart and clearTimers change it while holding timerLock.
     */
    internal val mutableTimer = MutableStateFlow<NursingTimerState?>(null)
    val timer = mutableTimer.asStateFlow()
    /**
     * Non-null while a finish is running. finishNursingTimer refuses a second finish, and
     * canAdjust refuses start adjustments, until it is cleared.
     */
    internal val mutableFinishingTimerId = MutableStateFlow<String?>(null)
    val finishingTimerId = mutableFinishingTimerId.asStateFlow()
    /**
     * onForeground refreshes the cloud only while this is true. The widget router receives the
     * read-only view of it.
     */
    internal val acceptedPrivacy =
        MutableStateFlow(false)
    val accountPrivacyAccepted = acceptedPrivacy.asStateFlow()
    /**
     * Serializes the timer sequences (load, save, re-load, publish) in clearTimers, saveNow,
     * adjustNursingStart and setTimer, so two of them cannot interleave their store reads and
     * writes.
     */
    internal val timerLock = Mutex()
    /**
     * Keeps at most one foreground refresh in flight. The widget router can cancel it through
     * onCancelForegroundWork.
     */
    private var foregroundJob: Job? = null
    /**
     * Navigation counter. It is bumped by select, reloadAndSelect and the widget router. For
     * example, reloadAndSelect captures 5, the user then selects another baby (6), and when the
     * load finishes the stale selection is skipped.
     */
    private var navigationRequest: Long = 0L
    /**
     * The router receives accessor lambdas over navigationRequest rather than a copy, so it
     * increments and reads the same counter as this class.
     */
    private val widgetTapRouter =
        WidgetTapRouter(
            authState = session,
            accountPrivacyAccepted = accountPrivacyAccepted,
            repository = repository,
            together = together,
            togetherPreferences = togetherPreferences,
            togetherEnabledProvider = togetherEnabledProvider,
            featureEnvironment = featureEnvironment,
            scope = viewModelScope,
            login = login,
            enabled = enabled,
            onCancelForegroundWork = {
                foregroundJob?.cancel()
            },
            nextNavigationRequest = { ++navigationRequest },
            currentNavigationRequest = { navigationRequest },
        )

    /** Routing command emitted from a widget tap. */
    val widgetCommand = widgetTapRouter.widgetCommand

    /** Same idea, for Together handoffs from a widget. */
    internal val togetherWidgetCommand = widgetTapRouter.togetherWidgetCommand

    /** A Together widget switch that is waiting to be applied. */
    private val pendingTogetherWidgetSwitch = widgetTapRouter.pendingTogetherWidgetSwitch
    /**
     * Cleared by resetPresentation together with the rest of the per-session presentation state.
     */
    internal val activeTogetherFormGuard = TogetherActiveFormGuard()

    /** Number of widget cold-launch bootstraps in progress; foreground sync is skipped while positive. */
    internal var activeBootstrapCount = 0
    /**
     * Each loadStats call cancels statsJob and increments statsRequest. A finishing load writes
     * only if its captured request still equals statsRequest.
     */
    internal var statsJob: Job? = null
    internal var statsRequest = 0L
    /**
     * Same pairing for the day timeline: loadDayTimeline cancels dayJob, increments dayRequest,
     * and a result is ignored once dayRequest has moved on.
     */
    internal var dayJob: Job? = null
    internal var dayRequest = 0L
    /**
     * Cleared to null by resetPresentation along with the displayed timer.
     */
    internal var displayedTimerScope: Pair<String, String>? = null
    internal var observedSession: AuthState.SignedIn? = null

    /**
     * With cloud sync disabled, none of the session restore or the collectors below start, and the
     * flows keep their initial values.
     */
    init {
        // Session restore and the background collectors only run while cloud sync is enabled.
        if (enabled) {
            // The restore runs through performAuth, so login shows busy and any login action
            // started meanwhile is ignored until the restore finishes.
            performAuth { auth.restore() }
            viewModelScope.launch {
                // The collector runs again only when the user id, the generation or the
                // acceptance actually changes. collectLatest cancels handling of the previous value.
                combine(session, privacy.changes, AuthStateTriple(this@CloudViewModel)::invoke)
                    .distinctUntilChanged().collectLatest(CloudViewModelAuthSync(this@CloudViewModel)::emit)
            }
            // TimerScopeUpdate runs only when a field of the timer scope key changes, because
            // equal data-class keys are filtered out by distinctUntilChanged.
            viewModelScope.launch {
                TimerScopeKeyFlow(cloud).distinctUntilChanged().collect(TimerScopeUpdate(this@CloudViewModel)::update)
            }
            // Each distinct selection triple is handed to the session reset collector. Repeats of
            // the same triple are filtered out first.
            viewModelScope.launch {
                SelectionTripleFlow(cloud, this@CloudViewModel).distinctUntilChanged().collect(CloudViewModelSessionReset(this@CloudViewModel))
            }
            // The reminder selection is combined with the Together session's baby ids. A missing
            // list becomes empty through orEmpty, so the combiner always receives a list.
            viewModelScope.launch {
                combine(
                    ReminderTripleFlow(cloud, this@CloudViewModel),
                    SessionBabyIdsFlow(together.state),
                ) { selection, babyIds -> SelectionCombiner().combine(selection, babyIds.orEmpty()) }
                    .distinctUntilChanged().collect(ReminderSync(this@CloudViewModel))
            }
            // The three states are wrapped in one list so that distinctUntilChanged compares them
            // together by equality. collectLatest cancels a reschedule still running when any of
            // them changes.
            viewModelScope.launch {
                combine(freeSupplements.state, cloud, reminders.state) { supplements, state, reminded -> listOf(supplements, state, reminded) }
                    .distinctUntilChanged()
                    .collectLatest(::rescheduleOnSupplementChange)
            }
            // collectLatest cancels a supplements load still in progress when the selection list
            // changes, so only the latest selection's load can finish.
            viewModelScope.launch {
                SelectionListFlow(cloud, this@CloudViewModel)
                .distinctUntilChanged()
                .collectLatest(FreeSupplementsLoader(this@CloudViewModel)::emit)
            }
            // Each distinct ended-notice value from the Together state is handed to the collector.
            // Repeats are skipped.
            viewModelScope.launch {
                EndedNoticeFlow(together.state)
                    .distinctUntilChanged()
                    .collect(EndedNoticeCollector(this@CloudViewModel))
            }
        }
    }

    /**
     * Supplement attempts started from a Together screen, by key.
     * Kotlin runs property initializers and init blocks in declaration order, so this map exists
     * only after the init block above has finished. Nothing reached synchronously from init may
     * touch it. linkedMapOf keeps attempts in insertion order.
     */
    internal val togetherSupplementAttempts =
        linkedMapOf<String, TogetherSupplementAttempt>()

    /** A Together baby's snapshot arrived: its supplement reminders follow the loaded state. */
    internal suspend fun togetherSupplementAttempt(session: TogetherSession, babyId: String, state: TogetherBabyState) =
        rescheduleTogetherSupplementReminders(session, babyId, state)

    /**
     * Key for the timer-scope collector. Data-class equality over these six fields is what
     * distinctUntilChanged compares.
     */
    internal data class TimerScopeKey(
        val babyId: String?,
        val writable: Boolean,
        val role: String,
        val loading: Boolean,
        val lostAccess: Boolean,
        val isolated: Boolean
    )

    /**
     * One pending supplement attempt. attempted starts false, and sessionToken ties the attempt to
     * the Together session it was made in.
     */
    internal data class TogetherSupplementAttempt(
        val sessionToken: String,
        val eventId: String,
        val draft: CoreEventDraft,
        val attempted: Boolean = false
    )

    /**
     * Returns true only when Together is enabled, the stored active pair holds exactly two
     * different ids, and that pair's stored preference is TOGETHER. Store exceptions become false
     * through runCatching. For example, a pair of the same id twice returns false.
     */
    internal fun hasActiveTogetherPreference(userId: String): Boolean {
        if (!togetherEnabledProvider()) return false
        val activePair = runCatching {
            togetherPreferences.activePair(featureEnvironment, userId)
        }.getOrNull() ?: return false
        if (activePair.size != 2 || activePair[0] == activePair[1]) return false
        return runCatching {
            togetherPreferences.pairPreference(
                environment = featureEnvironment,
                userId = userId,
                firstBabyId = activePair[0],
                secondBabyId = activePair[1],
            )
        }.getOrNull() == TogetherPairPreference.TOGETHER
    }

    /**
     * The job cancels and request increments come first. A stats or day load finishing after the
     * reset then fails its request check and cannot overwrite the cleared state.
     */
    internal fun resetPresentation() {
        dayJob?.cancel()
        dayRequest++
        mutableDayTimeline.value = DayTimelineUiState()
        statsJob?.cancel()
        statsRequest++
        mutableStats.value = StatsUiState()
        mutableTimer.value = null
        mutableFinishingTimerId.value = null
        displayedTimerScope = null
        mutableWork.value = CloudWorkUiState()
        widgetTapRouter.reset()
        activeTogetherFormGuard.reset()
    }

    /**
     * Generations must match. A captured SignedIn also needs the same user and session ids, and
     * any other captured state needs the current state to be SignedOut. For example, captured
     * SignedIn at generation 3 against a re-login at generation 4 gives false.
     */
    internal fun matchesAuth(captured: AuthState): Boolean {
        val current = session.value
        return current.generation == captured.generation &&
            when (captured) {
                is AuthState.SignedIn -> current is AuthState.SignedIn &&
                    current.userId == captured.userId &&
                    current.sessionId == captured.sessionId
                else -> current is AuthState.SignedOut
            }
    }

    /**
     * Returns without rescheduling when the scope, metadata, signed-in session or baby is missing,
     * or when the scope's identity, baby or selection version no longer matches the current ones.
     */
    internal suspend fun rescheduleSupplementReminders() {
        val supplementState = freeSupplements.state.value
        val scope = supplementState.scope ?: return
        val metadata = supplementState.metadata ?: return
        val signedIn = session.value as? AuthState.SignedIn ?: return
        val baby = cloud.value.babies.firstOrNull { it.id == scope.babyId } ?: return
        if (
            !isCurrent(signedIn, scope.babyId) ||
            CloudIdentity(signedIn.userId, signedIn.generation, signedIn.sessionId) != scope.identity ||
            repository.selectionVersion != scope.selectionVersion
        ) return
        // Reminders are enabled only when the baby's tracking policy lists "medication". Today's
        // events come from the controller's visible-today list.
        reminders.rescheduleSupplements(
            scope = scope,
            plans = metadata.current,
            todayEvents = freeSupplements.visibleToday(),
            moduleEnabled = HomeTrackingPolicy.enabled(baby.raw)
                .contains("medication"),
        )
    }

    /**
     * Runs only while the Together session is still current and today's medication data is
     * complete for the device's default time zone. Otherwise the existing schedule is left
     * unchanged.
     */
    internal suspend fun rescheduleTogetherSupplementReminders(
        togetherSession: TogetherSession,
        babyId: String,
        babyState: TogetherBabyState,
    ) {
        if (!together.isSessionCurrent(togetherSession)) return
        val metadata = babyState.supplementMetadata ?: return
        val zone = ZoneId.systemDefault()
        val today = Instant.now().atZone(zone).toLocalDate()
        val todayComplete = babyState.todayMedicationsIsComplete(today, zone)
        if (!todayComplete) return
        // Only the selected baby carries the repository's selection version.
        val selectionVersion = if (cloud.value.selectedBabyId == babyId) {
            repository.selectionVersion
        } else {
            0L
        }
        // The scope uses the Together session's identity rather than the signed-in session's, so
        // reminders are keyed to the pair view that loaded this state.
        val scope = SupplementScope(
            environment = featureEnvironment,
            identity = togetherSession.identity,
            babyId = babyId,
            selectionVersion = selectionVersion,
        )
        reminders.rescheduleSupplements(
            scope = scope,
            plans = metadata.current,
            todayEvents = babyState.todayMedications,
            moduleEnabled = babyState.trackingTypes
                .contains("medication"),
        )
    }

    /**
     * Besides matching auth and the selected baby, the result is false whenever the cloud state
     * requires verification.
     */
    internal fun isCurrent(captured: AuthState.SignedIn, babyId: String?): Boolean =
        matchesAuth(captured) &&
            cloud.value.selectedBabyId == babyId &&
            cloud.value.requiresVerification.not()

    // Offline, a record may change only in a window the cache can write offline.
    internal fun mutationEnabled(state: CloudState): Boolean = !state.offline || state.offlineEligible

    /**
     * Returns null when signed out or when no baby is selected. The scope combines user id,
     * selected baby and session generation.
     */
    internal fun currentTimerScope(): NursingTimerScope? {
        val signedIn = session.value as? AuthState.SignedIn ?: return null
        val babyId = cloud.value.selectedBabyId ?: return null
        return NursingTimerScope(
            userId = signedIn.userId,
            babyId = babyId,
            generation = signedIn.generation,
        )
    }

    /**
     * Runs under timerLock. The baby ids are read before the IO call. The store clears only while
     * its callback still sees matching auth, and NonCancellable lets a started clear run to
     * completion.
     */
    internal suspend fun clearTimers(userId: String, captured: AuthState) {
        timerLock.withLock {
            val knownBabies = cloud.value.babies.map { baby -> baby.id }
            try {
                val cleared = withContext(Dispatchers.IO + NonCancellable) {
                    timerStore.clearAccountIfCurrent(userId, knownBabies) {
                        matchesAuth(captured)
                    }
                }
                // The in-memory timer is dropped only when the store reported a clear and the auth
                // state still matches.
                if (cleared && matchesAuth(captured)) mutableTimer.value = null
            } catch (problem: CancellationException) {
                throw problem
            } catch (_: Exception) {
                // Other failures are swallowed. A message is written to the work state only if the
                // same auth state is still current, so a newer session never sees it.
                if (matchesAuth(captured)) {
                    mutableWork.update { it.copy(
                        "本机计时暂时无法清理，请重新打开应用后重试。"
                    ) }
                }
            }
        }
    }

    /**
     * All three stores are tried even when an earlier one throws. Afterwards check throws
     * IllegalStateException if any failed. NonCancellable keeps cancellation from stopping the
     * cleanup part-way.
     */
    internal suspend fun clearFeatureReceipts(identity: CloudIdentity) {
        withContext(Dispatchers.IO + NonCancellable) {
            var failed = false
            try {
                supplementRequests.clearAccount(featureEnvironment, identity)
            } catch (_: Exception) {
                failed = true
            }
            try {
                baselineRequests.clearAccount(featureEnvironment, identity)
            } catch (_: Exception) {
                failed = true
            }
            try {
                togetherPreferences.clearAccount(featureEnvironment, identity.userId)
            } catch (_: Exception) {
                failed = true
            }
            check(!failed) { "feature_receipt_cleanup_failed" }
        }
    }


    /**
     * The notice is set only after the request returns normally. On failure, performAuth writes an
     * error message instead.
     */
    fun sendOtp(phone: String) =
        performAuth(diagnostic = true) {
            auth.requestPhoneOtp(phone)
            notice("验证码已发送，请查看短信。")
        }

    /**
     * Goes through performLogin, so a successful verification may report a completed login
     * session.
     */
    fun verify(phone: String, code: String) =
        performLogin { auth.verifyPhoneOtp(phone, code) }


    fun passwordLogin(phone: String, password: String) =
        performLogin { auth.signInWithPhonePassword(phone, password) }

    /**
     * After a successful sign-up, a notice is shown. Failures become error messages in
     * performAuth.
     */
    fun signup(phone: String, password: String) =
        performAuth(diagnostic = true) {
            auth.signUpWithPhone(phone, password)
            notice("请填写短信验证码完成注册。")
        }

    // The sign-in page opens here; its callback URL completes the sign-in in callback.
    fun apple(open: (String) -> Unit) =
        performAuth(diagnostic = true) { startAppleSignIn(open) }

    /**
     * performAuth ignores calls made while login is busy. Waiting for a non-busy state keeps the
     * callback from being dropped while another login step is running.
     */
    fun callback(url: String) {
        viewModelScope.launch {
            // Wait until no other login step is running before handling the callback.
            login.first { !it.busy }
            performLogin { completeAppleSignIn(url) }
        }
    }

    /**
     * With a gateway identity, the logout runs inside the rights barrier using the pending count
     * the user confirmed (0 if none). Without one, reminders and local data are cleared first and
     * then the session is logged out.
     */
    fun logout() = performAuth { val state = session.value
        val previous = repository.gateway.identity()
        if (previous != null) {
            val old = work.value.logoutPendingCount ?: 0
            repository.withRightsBarrier(previous, null, old) { auth.logout(state.generation) }
        } else {
            reminders.clearAll { matchesAuth(state) }
            withContext(NonCancellable + Dispatchers.IO) { repository.clearLocal(state) }
            auth.logout(state.generation)
        }
        // Finish only if this logout moved the session to the next, signed-out generation.
        if (session.value.generation != state.generation + 1 || session.value !is AuthState.SignedOut) return@performAuth
        // A failure in the completion callback is swallowed, so resetPresentation still runs
        // afterwards.
        runCatching { onLogoutCompleted() }
        resetPresentation()
    }

    /**
     * Logs out directly when logoutWarning returns null for the pending count and timer flag.
     * Otherwise it stores both values in the work state for a confirmation step.
     */
    fun requestLogout() = performWork {
        val current = session.value as? AuthState.SignedIn ?: return@performWork
        val pending = repository.pendingCount()
        val babyIds = cloud.value.babies.map { it.id }
        // An in-memory timer short-circuits the check. Only when none is shown is the repository
        // asked about a running timer on IO.
        val nursingTimer = timer.value != null || withContext(Dispatchers.IO) { repository.hasRunningTimer(current, babyIds) }
        // The counts were read across suspensions, so a session change in between makes this
        // request do nothing.
        if (!matchesAuth(current)) return@performWork
        if (logoutWarning(pending, nursingTimer) == null) logout() else mutableWork.update {
            it.copy(
                logoutPendingCount = pending,
                logoutHasNursingTimer = nursingTimer
            )
        }
    }

    /** Binds the cloud consent given on this device to the account that signed in. */
    internal fun saveLoginState(userId: String) = privacy.bindCloudAccount(userId)

    fun acceptAccountPrivacy() = performWork {
        val current = session.value as? AuthState.SignedIn ?: return@performWork
        withContext(Dispatchers.IO) { repository.acceptAccountPrivacy(current) }
    }

    /**
     * Clears the stored pending count and timer flag, which removes the logout confirmation data.
     */
    fun cancelLogout() = mutableWork.update { it.copy(logoutPendingCount = null, logoutHasNursingTimer = false) }

    fun babies() = performWork { repository.loadBabies() }

    /**
     * Refuses while a Together write is running, or while Together is active and exiting to this
     * single baby fails. Otherwise it bumps navigationRequest, so a pending reloadAndSelect no
     * longer selects its baby.
     */
    fun select(id: String) {
        if (together.state.value.writing || together.writer.isWriting ||
            (together.state.value.active && !together.exitToSingleBaby(id, false))
        ) return
        navigationRequest += 1
        performWork { repository.selectBaby(id) }
    }

    fun acceptTogetherOnboarding(expectedPairIds: List<String>) {
        together.acceptOnboarding(expectedPairIds)
    }

    fun chooseSingleFromTogetherOnboarding(expectedPairIds: List<String>) {
        together.chooseSingleFromOnboarding(expectedPairIds)
    }

    fun enterTogether(orderedBabyIds: List<String>): Boolean =
        together.enterTogether(orderedBabyIds)

    fun exitTogetherToSingle(babyId: String) {
        together.exitToSingleBaby(babyId, true)
    }

    /**
     * A failed baby reload is swallowed and the Together refresh still runs.
     */
    fun refreshTogether() {
        viewModelScope.launch {
            runCatching { repository.loadBabies(true) }
            together.refresh()
        }
    }

    fun onTogetherHomeVisible() {
        together.refresh()
    }

    fun retryTogetherBaby(babyId: String) {
        together.retryBaby(babyId)
    }

    /**
     * Reads the authoritative ongoing sleep, builds a wake draft at the current instant and writes
     * it. The session token is compared after each suspension so that no callback fires for an
     * ended or replaced Together session.
     */
    internal fun wakeTogetherBabyNow(
        babyId: String,
        babyName: String,
        onConfirmed: (CloudEvent, String) -> Unit,
        onFailed: (String) -> Unit
    ) {
        val tracked_session = together.state.value.session ?: return
        viewModelScope.launch {
            val current = together.writer.readAuthoritativeOngoingSleep(babyId)
            // Drop the result if the together session changed while reading
            if (together.state.value.session?.sessionToken != tracked_session.sessionToken) return@launch
            // On a failed read, the baby is retried and the failure's message is passed on. A
            // blank or missing message is replaced by a fixed text.
            if (current.isFailure) {
                together.retryBaby(babyId)
                onFailed(
                    current.exceptionOrNull()?.message?.takeIf { it.isNotBlank() }
                        ?: "这条进行中的睡眠已结束或发生变化，已更新显示"
                )
                return@launch
            }
            val event = current.getOrThrow()
            val woken = sleepWakeDraft(event, Instant.now())
            val outcome = together.writer.updateSingle(babyId, event, woken)
            if (together.state.value.session?.sessionToken != tracked_session.sessionToken) return@launch
            when (outcome) {
                is TogetherWriteOutcome.Confirmed ->
                    onConfirmed(outcome.events.single(), outcome.notice ?: if (outcome.refreshPendingNotice) "已保存，正在更新显示" else "已为${babyName}结束睡眠")
                is TogetherWriteOutcome.Failed -> onFailed(outcome.message)
                is TogetherWriteOutcome.Conflict -> onFailed(outcome.message)
                // An ended session produces neither callback.
                TogetherWriteOutcome.SessionEnded -> Unit
            }
        }
    }

    /**
     * Returns at once with no callbacks when no Together session exists. The undo itself runs with
     * the captured session for later comparison.
     */
    internal fun undoTogetherWake(
        babyId: String,
        wokenEvent: CloudEvent,
        onDone: (String) -> Unit,
        onFailed: (String) -> Unit
    ) {
        val tracked_session = together.state.value.session ?: return
        viewModelScope.launch {
            runUndoTogetherWake(this@CloudViewModel, wokenEvent, babyId, tracked_session, onDone, onFailed)
        }
    }

    /**
     * Like the wake path, a result is delivered only while the same session token is current. A
     * failed read also triggers a retry of that baby.
     */
    internal fun loadTogetherOngoingSleepForEdit(
        babyId: String,
        onLoaded: (CloudEvent) -> Unit,
        onFailed: (String) -> Unit
    ) {
        val tracked_session = together.state.value.session ?: return
        viewModelScope.launch {
            val loaded = together.writer.readAuthoritativeOngoingSleep(babyId)
            if (together.state.value.session?.sessionToken != tracked_session.sessionToken) return@launch
            loaded.fold(
                onSuccess = onLoaded,
                onFailure = { error ->
                    together.retryBaby(babyId)
                    onFailed(error.message?.takeIf { it.isNotBlank() } ?: "这条进行中的睡眠已结束或发生变化，已更新显示")
                }
            )
        }
    }

    /**
     * Reloads the babies and then selects the given one, but only when no
     * newer navigation request or sign-in happened meanwhile and that baby
     * is still listed afterward.
     */
    fun reloadAndSelect(id: String) {
        // The request number and generation are captured before the load, so a newer navigation or
        // sign-in while loading skips the selection.
        val request = ++navigationRequest
        val signedInGenerationAtStart = session.value.generation
        performWork {
            repository.loadBabies()
            // The baby must still be listed after the reload. If the id has vanished, nothing is
            // selected.
            if (request == navigationRequest && signedInGenerationAtStart == session.value.generation && cloud.value.babies.any { it.id == id }) repository.selectBaby(id)
        }
    }

    /**
     * The widget command methods below delegate to the router, which owns the pending commands
     * keyed by request id.
     */
    fun consumeWidgetCommand(requestId: Long) = widgetTapRouter.consumeWidgetCommand(requestId)
    internal fun consumeTogetherWidgetCommand(requestId: Long) = widgetTapRouter.consumeTogetherWidgetCommand(requestId)
    internal fun cancelWidgetSwitchFromTogether(requestId: Long) = widgetTapRouter.cancelWidgetSwitchFromTogether(requestId)
    internal fun confirmWidgetSwitchFromTogether(requestId: Long) = widgetTapRouter.confirmWidgetSwitchFromTogether(requestId)
    fun openFromWidget(config: WidgetInstanceConfig?, action: WidgetTapAction, onPinnedBabyInaccessible: suspend (CloudIdentity, String) -> Unit = { _, _ -> }) =
        widgetTapRouter.openFromWidget(config, action, onPinnedBabyInaccessible)

    /**
     * The refresh runs inside cloudSync, so it gets a diagnostic span and failure capture for the
     * signed-in identity.
     */
    fun refresh() = performWork { cloudSync { repository.refresh() } }
    /**
     * Both paging actions run through performWork, so failures become the work notice instead of
     * propagating.
     */
    fun more() = performWork { repository.loadNextPage() }
    fun latest() = performWork { repository.returnToLatestWindow() }
    fun returnToLatestTimeline() = latest()

    /** Joins a family with an invite code, then reloads the babies and selects the one joined. */
    fun joinFamily(code: String, babyName: String, relationship: String) = performWork {
        // A FamilyException from the join becomes a familyMessage notice in performWork. On
        // success, the reload and selection are launched as separate work.
        reloadAndSelect(family.join(code, babyName, relationship).id)
    }

    /** Leaves the gate of a workspace without a selected baby for the baby chosen there. */
    fun enterCloudFromGate(babyId: String) = select(babyId)

    // The rights actions run behind the repository's rights barrier for the identity the screen
    // captured; the pending count is the one the user confirmed.
    internal suspend fun deleteBaby(identity: CloudIdentity, babyId: String, pendingCount: Int): BabyDeletionReceipt =
        PrivacyDeletionBarrier(this, identity)(babyId, pendingCount)

    /**
     * The account deletion runs through a barrier object bound to the captured identity and is
     * given the confirmed pending count.
     */
    internal suspend fun deleteAccount(identity: CloudIdentity, pendingCount: Int): AccountDeletionReceipt =
        AccountDeletionBarrier(this, identity)(pendingCount)

    /**
     * Clearing the cache is likewise bound to the identity the screen captured.
     */
    internal suspend fun clearCache(identity: CloudIdentity) = ClearConfirmedCacheAction(this, identity)()

    /** Called once the notification permission request returns, so reminders see the answer. */
    internal suspend fun requestReminderPermission() = refreshNotificationPermission(this)

    /** Deletes a record of one baby of the Together pair and returns the notice to show. */
    internal suspend fun deleteTogetherEvent(babyId: String, event: CloudEvent): String =
        when (val outcome = together.writer.deleteSingle(babyId, event)) {
            is TogetherWriteOutcome.Confirmed ->
                outcome.notice ?: if (outcome.refreshPendingNotice) "已保存，正在更新显示" else "已删除记录"
            is TogetherWriteOutcome.Failed -> outcome.message
            is TogetherWriteOutcome.Conflict -> outcome.message
            // When the session has ended, a fixed notice is returned instead of a write outcome's
            // message.
            TogetherWriteOutcome.SessionEnded -> "一起照顾已结束"
        }

    /** A Together record was saved; as after a single-baby save, a growth entry of the selected baby reloads its history. */
    internal fun onTogetherEventSaved(babyId: String, event: CloudEvent) {
        // Only growth-type records of the selected baby reload its growth history. Saves for the
        // other baby of the pair do not.
        if (event.type in growthRecordTypes && babyId == cloud.value.selectedBabyId) freeGrowth.loadHistory()
    }

    /**
     * Retry shares the cloudSync diagnostics with refresh.
     */
    fun retry() = performWork { cloudSync { repository.retry() } }
    /**
     * Beyond clearing the repository error, this also clears the auth error and both app-check
     * fields kept in the work state.
     */
    fun clearError() = performWork {
        repository.clearError()
        mutableWork.update { it.copy(authError = null, appCheckMessage = null, appCheckNeedsDebugToken = false) }
    }
    /**
     * Focuses the history window on the event and hands the focused event to
     * ready only while the same sign-in and baby are still current.
     */
    fun reviewGrowthEvent(event: CloudEvent, ready: (CloudEvent) -> Unit) = performWork {
        // Returns silently when signed out or when the repository cannot focus a window on that
        // event id.
        val signedIn = session.value as? AuthState.SignedIn ?: return@performWork
        val reviewed = repository.focusEventWindow(event.id) ?: return@performWork
        // ready is called only if the same sign-in is current and the event's baby is still the
        // selected one.
        if (isCurrent(signedIn, event.babyId)) ready(reviewed)
    }

    /**
     * Returns without changes when signed out or with no baby selected. Otherwise it captures
     * actor, baby and selection version before cancelling the previous load.
     */
    fun loadDayTimeline(day: LocalDate, zone: ZoneId) {
        val actor = session.value as? AuthState.SignedIn ?: return
        val babyId = cloud.value.selectedBabyId ?: return
        val selectionVersion = repository.selectionVersion
        dayJob?.cancel()
        val request = ++dayRequest
        val identity = CloudIdentity(actor.userId, actor.generation, actor.sessionId)
        val previous = mutableDayTimeline.value
        // The loading state is derived from the previous state through loadingFor for this day,
        // baby, identity and selection version.
        val loading = previous.loadingFor(day, babyId, identity, selectionVersion)
        mutableDayTimeline.value = loading
        dayJob = viewModelScope.launch {
            val result = repository.loadDaySnapshot(babyId, day, zone)
            // Ignore the result if the account, baby or request changed while loading.
            if (!isCurrent(actor, babyId) ||
                repository.selectionVersion != selectionVersion ||
                dayRequest != request
            ) {
                return@launch
            }
            // A truncated snapshot leaves the day incomplete. A null result keeps the loading
            // state's fields but stops loading, marks the day incomplete and adds a retry message.
            mutableDayTimeline.value = result?.let {
                DayTimelineUiState(
                    day = day,
                    events = it.events,
                    loading = false,
                    complete = !it.truncated,
                    babyId = babyId,
                    identity = identity,
                    selectionVersion = selectionVersion,
                )
            } ?: loading.copy(
                loading = false,
                complete = false,
                error = "当天分布暂时未能更新，请重试。",
            )
        }
    }

    /**
     * When Together is active, it is refreshed after the conflict is resolved, so the pair view
     * also reflects the change.
     */
    fun discard(id: String) = performWork {
        repository.discardPending(id)
        if (together.state.value.active) together.refresh()
    }

    /**
     * Same pattern: the server version is applied, then an active Together view is refreshed.
     */
    fun useServer(id: String) = performWork {
        repository.useServerVersion(id)
        if (together.state.value.active) together.refresh()
    }

    fun useMine(id: String, reviewedVersion: Long?) = performWork {
        // Without a reviewed version, nothing is resolved.
        val version = reviewedVersion ?: return@performWork
        repository.resolveUsingMine(id, version)
        if (together.state.value.active) together.refresh()
    }

    /**
     * done runs only after a successful delete and only while the same sign-in and baby are still
     * current.
     */
    fun delete(event: CloudEvent, done: () -> Unit = {}) = performWork {
        val actor = session.value as? AuthState.SignedIn ?: return@performWork
        val babyId = cloud.value.selectedBabyId ?: return@performWork
        if (repository.delete(event)) {
            // lastDeletedId is what an undo acts on; restore clears it again.
            mutableWork.update { item ->
                item.copy(notice = null, lastDeletedId = event.id, undoDismissed = false)
            }
            if (together.state.value.active) together.refresh()
            if (isCurrent(actor, babyId)) done()
        }
    }

    /**
     * A successful restore clears lastDeletedId, so no undo is offered for this record any longer.
     */
    fun restore(event: CloudEvent, done: () -> Unit = {}) = performWork {
        val actor = session.value as? AuthState.SignedIn ?: return@performWork
        val babyId = cloud.value.selectedBabyId ?: return@performWork
        if (repository.restore(event)) {
            mutableWork.update { item ->
                item.copy(notice = null, lastDeletedId = null, undoDismissed = false)
            }
            if (together.state.value.active) together.refresh()
            if (isCurrent(actor, babyId)) done()
        }
    }

    /**
     * Tracks nothing unless the gateway identity equals the signed-in session's identity. When
     * telemetrySession returns null for the environment, or telemetry is absent, nothing is sent
     * either.
     */
    fun recordEntryOpened(type: String?, source: TelemetrySource) {
        val identity = repository.gateway.identity()
        if (identity == null ||
            (session.value as? AuthState.SignedIn)?.let { CloudIdentity(it.userId, it.generation, it.sessionId) } != identity) {
            return
        }
        identity.telemetrySession(featureEnvironment)?.let { telemetry?.trackForSession(
            it,
            TelemetryEvent.RECORD_ENTRY_OPENED,
            TelemetryProperties(recordKind = telemetryRecordKind(type), source = source, inputMethod = TelemetryInputMethod.BUTTON),
        ) }
    }

    /**
     * The generation and baby are captured before launching. Without a timer state, the literal
     * "finishing" stands in as the id, so the finishing flag is still non-null and a second call
     * returns early.
     */
    fun finishNursingTimer(now: Instant = Instant.now(), done: (String, Int) -> Unit) {
        val captured = session.value.generation
        val babyId = cloud.value.selectedBabyId ?: return
        val identity = mutableTimer.value?.eventId ?: "finishing"
        if (mutableFinishingTimerId.value != null) return
        mutableFinishingTimerId.value = identity
        viewModelScope.launch { runNursingTimerFinish(identity, captured, babyId, now, done) }
    }

    /**
     * The timer target is computed synchronously from the current timer scope, before performWork
     * launches. finished runs in finally whether saveNow returns early, completes or throws.
     */
    fun save(
        draft: CoreEventDraft,
        stableEventId: String,
        original: CloudEvent?,
        usedTimer: NursingTimerState?,
        finished: () -> Unit = {},
        done: () -> Unit,
    ) {
        val timerTarget = usedTimer?.let { timer -> currentTimerScope()?.let { scope -> NursingTimerSaveTarget(scope, timer) } }
        performWork {
            try { saveNow(draft, stableEventId, original, timerTarget, done) } finally { finished() }
        }
    }

    /** Saves the draft for the signed-in session and selected baby, then clears the used timer. */
    internal suspend fun saveNow(
        draft: CoreEventDraft,
        stableEventId: String,
        original: CloudEvent?,
        target: NursingTimerSaveTarget?,
        done: () -> Unit,
    ) {
        // Returns before saving if signed out, if no baby is selected, or if the gateway identity
        // differs from this session's.
        val captured = session.value as? AuthState.SignedIn ?: return
        val babyId = cloud.value.selectedBabyId ?: return
        val identity = CloudIdentity(captured.userId, captured.generation, captured.sessionId)
        if (repository.gateway.identity() != identity || !isCurrent(captured, babyId)) return
        // A save-started event is tracked only when the cloud state allows writing and a telemetry
        // session exists.
        if (cloud.value.canWrite) identity.telemetrySession(featureEnvironment)?.let { telemetry?.trackForSession(
            it,
            TelemetryEvent.RECORD_SAVE_STARTED,
            TelemetryProperties(recordKind = telemetryRecordKind(draft.type), inputMethod = TelemetryInputMethod.BUTTON),
        ) }
        // With no original, a new record is created with the stable id. Otherwise the original is
        // edited.
        val saved = if (original == null) repository.create(draft, stableEventId) else repository.edit(original, draft)
        // After a failed save, or once the sign-in or baby has changed, nothing else runs and done
        // is not called.
        if (!saved || !isCurrent(captured, babyId)) return
        // Clearing the used timer runs on IO and cannot be cancelled part-way.
        timerLock.withLock {
            val cleared = withContext(Dispatchers.IO + NonCancellable) {
                // The save plan carries the event id, draft, original and timer target, so the
                // repository decides which stored timer matches the saved record.
                repository.clearedSave(TimerClearSavePlan(stableEventId, draft, original, target))
            }
            if (cleared && isCurrent(captured, babyId)) mutableTimer.value = null
        }
        // Checked again after the timer step, since that step suspended while holding the lock.
        if (!isCurrent(captured, babyId)) return
        mutableWork.update { it.copy(notice = null, error = null, busy = false) }
        // The growth overview and the history page both show the saved record.
        if (draft.type in growthRecordTypes) { freeGrowth.loadHistory(); freeGrowth.loadHistoryPage() }
        // An active Together view is refreshed so the pair view shows the new record.
        if (together.state.value.active) together.refresh()
        done()
    }

    // The selection version is the epoch; every state write from the captured
    // mutation compares it so an account/baby change cannot be overwritten.
    internal fun scopeIsCurrent(
        version: Long,
        capturedSession: AuthState.SignedIn,
        scope: NursingTimerScope,
    ): Boolean {
        // The baby check goes through isCurrent, so this also requires matching auth and no
        // pending verification.
        return version == repository.selectionVersion &&
            isCurrent(capturedSession, scope.babyId)
    }

    /**
     * On top of scopeIsCurrent, an adjustment needs write permission, mutations allowed (online,
     * or offline-eligible) and no finish in progress.
     */
    internal fun canAdjust(
        version: Long,
        capturedSession: AuthState.SignedIn,
        scope: NursingTimerScope,
    ): Boolean = scopeIsCurrent(version, capturedSession, scope) &&
        cloud.value.canWrite &&
        mutationEnabled(cloud.value) &&
        mutableFinishingTimerId.value == null

    /**
     * Session, timer scope and selection version are captured before launching. If either capture
     * is missing, done receives the changed-timer message at once.
     */
    internal fun adjustNursingStart(expected: NursingTimerState, start: Instant, done: (String?) -> Unit) {
        val capturedSession = session.value as? AuthState.SignedIn
        val captured = currentTimerScope()
        val version = repository.selectionVersion

        if (capturedSession == null || captured == null) {
            done("亲喂计时已变化，请重新打开后重试。")
            return
        }
        viewModelScope.launch {
            // The rejection starts as the changed-timer message and is cleared only after a
            // confirmed save. Every early exit from the lock therefore reports that message.
            var rejection: String? = "亲喂计时已变化，请重新打开后重试。"
            try {
                timerLock.withLock {
                    // The in-memory timer must still equal the expected state, and the stored
                    // timer is compared again after loading, so a change made elsewhere aborts the
                    // adjustment.
                    if (!canAdjust(version, capturedSession, captured) || mutableTimer.value != expected) return@withLock
                    val existing = withContext(Dispatchers.IO) { repository.loadTimer(captured) }
                    if (existing == null || existing != expected || !canAdjust(version, capturedSession, captured)) return@withLock
                    // adjustStart takes the current instant. An IllegalArgumentException it throws
                    // becomes the rejection text in the catch below.
                    val adjusted = existing.adjustStart(start, Instant.now())
                    // The save counts as accepted only if the store re-reads exactly the adjusted
                    // state. NonCancellable keeps the write and re-read together.
                    val accepted = withContext(Dispatchers.IO + NonCancellable) {
                        repository.saveTimer(captured, existing, adjusted) &&
                            repository.loadTimer(captured) == adjusted
                    }
                    if (accepted) {
                        rejection = null
                        if (scopeIsCurrent(version, capturedSession, captured)) mutableTimer.value = adjusted
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: IllegalArgumentException) {
                rejection = error.message ?: "请选择有效的开始时间。"
            } catch (error: Exception) {
                rejection = "开始时间未能保存，请重试。"
            }
            // done is skipped entirely once the account, baby or selection has changed, so the
            // caller gets no answer for a stale scope.
            if (scopeIsCurrent(version, capturedSession, captured)) done(rejection)
        }
    }

    /**
     * Saves the new value against the current timer and confirms it by re-reading. The in-memory
     * timer is published only when the stored value matches and the same sign-in and baby are
     * current.
     */
    fun setTimer(value: NursingTimerState?) {
        performWork {
            val signedIn = session.value as? AuthState.SignedIn ?: return@performWork
            val selectedBabyId = cloud.value.selectedBabyId ?: return@performWork
            timerLock.withLock {
                if (!isCurrent(signedIn, selectedBabyId)) return@withLock
                val scope = NursingTimerScope(signedIn.userId, selectedBabyId, signedIn.generation)
                val saved = withContext(Dispatchers.IO + NonCancellable) {
                    repository.saveTimer(scope, mutableTimer.value, value) &&
                        repository.loadTimer(scope) == value
                }
                if (saved && isCurrent(signedIn, selectedBabyId)) mutableTimer.value = value
            }
        }
    }

    /**
     * Only 1, 7 or 14 days are accepted. Any other count returns without touching state. The
     * default repeats the currently shown range.
     */
    fun loadStats(days: Int = mutableStats.value.days) {
        if (days !in setOf(1, 7, 14)) return
        val signedIn = session.value as? AuthState.SignedIn ?: return
        val babyId = cloud.value.selectedBabyId ?: return
        statsJob?.cancel()
        val selectionVersion = repository.selectionVersion
        val request = ++statsRequest

        // A result only applies while it is the latest request for the same account, baby and selection.
        fun currentRequest() = loadStatsCurrentRequest(request, signedIn, babyId, selectionVersion)

        // Loading is shown for the requested range before the coroutine starts, replacing any
        // previous result.
        mutableStats.value = StatsUiState(days, true)
        statsJob = viewModelScope.launch {
            try {
                val stats = repository.loadStats(signedIn, babyId, days)
                if (currentRequest()) mutableStats.value = StatsUiState(days, false, stats)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: CloudException) {
                if (currentRequest()) {
                    mutableStats.value = StatsUiState(days, false, null, exception.failure.message())
                }
            }
        }
    }

    /**
     * For example, request 4 against statsRequest 5 is rejected even when the account and baby are
     * unchanged.
     */
    internal fun loadStatsCurrentRequest(request: Long, signedIn: AuthState.SignedIn, babyId: String, selectionVersion: Long) =
        request == statsRequest && isCurrent(signedIn, babyId) &&
            selectionVersion == repository.selectionVersion

    /**
     * Skips the refresh while a widget cold-launch bootstrap is running, while a previous
     * foreground job is still active, or while the widget router is navigating.
     */
    fun onForeground() {
        if (activeBootstrapCount > 0) return
        if (foregroundJob?.isActive == true) return
        if (widgetTapRouter.isNavigating) return
        foregroundJob = viewModelScope.launch {
            try {
                val signedIn = session.value as? AuthState.SignedIn
                // A sync runs only when signed in and account privacy is accepted. Otherwise the
                // job finishes immediately.
                if (signedIn != null && acceptedPrivacy.value) {
                    cloudSync { repository.refresh(signedIn) }
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                // Failures are already reflected in the cloud state; the next foreground retries.
            }
        }
    }

    /**
     * Goes through performWork, so a failure to mark connectivity lost becomes a work notice.
     */
    fun onConnectivityLost() {
        performWork { repository.markConnectivityLost() }
    }

    /** Runs a cloud sync inside a diagnostic span, reporting failures only while the signed-in identity is unchanged. */
    private suspend fun cloudSync(action: suspend () -> Unit) {
        // The identity is captured before the action. The outcome is judged only if the gateway
        // still reports that identity afterwards.
        val identity = repository.gateway.identity()
        val consentSession = identity?.telemetrySession(featureEnvironment)
        val span =
            consentSession?.let { telemetry?.startSpanForSession(it, DiagnosticOperation.CLOUD_SYNC) }
        // The result stays CANCELLED when the action is cancelled, or when the identity changed
        // before the result could be judged.
        var result = DiagnosticResult.CANCELLED
        try {
            action()
            if (identity != null && repository.gateway.identity() == identity) {
                // Success or failure is read from the cloud state's error after the action, since
                // the repository records sync failures there instead of throwing.
                result =
                    if (cloud.value.error == null) {
                        DiagnosticResult.SUCCESS
                    } else {
                        DiagnosticResult.FAILURE
                    }
                cloud.value.error?.let {
                    if (consentSession != null) {
                        telemetry?.captureForSession(
                            consentSession,
                            DiagnosticOperation.CLOUD_SYNC,
                            telemetryError(it)
                        )
                    }
                }
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            if (
                identity != null &&
                repository.gateway.identity() == identity
            ) {
                result = DiagnosticResult.FAILURE
                if (consentSession != null) {
                    telemetry?.captureForSession(
                        consentSession,
                        DiagnosticOperation.CLOUD_SYNC,
                        telemetryError(exception)
                    )
                }
            }
            // The exception is rethrown after capture, so callers such as performWork still turn
            // it into a notice.
            throw exception
        } finally {
            span?.finish(result)
        }
    }

    /**
     * The generation and selected baby are captured synchronously, and the action is skipped if
     * either changed before the coroutine starts. Failures are never rethrown; they become a
     * notice only while both are unchanged.
     */
    private fun performWork(action: suspend () -> Unit) {
        val generation = session.value.generation
        val baby = cloud.value.selectedBabyId
        viewModelScope.launch {
            if (session.value.generation != generation || cloud.value.selectedBabyId != baby) return@launch
            try { action() } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // The notice text comes from the CloudException failure message, then from
                // familyMessage for a FamilyException, then from a fixed fallback.
                if (session.value.generation == generation && cloud.value.selectedBabyId == baby) mutableWork.update { it.copy(notice = (exception as? CloudException)?.failure?.message() ?: (exception as? FamilyException)?.let(::familyMessage) ?: "操作未完成，请重试；本机已保存的内容会保留。") }
            }
        }
    }

    /**
     * Only the notice field is replaced. The busy and error fields of the login state are kept.
     */
    private fun notice(value: String) { mutableLogin.update { it.copy(notice = value) } }

    /**
     * Sends the phone code through the repository without a diagnostic span, unlike sendOtp.
     */
    fun sendPhoneCode(phone: String) = performAuth { repository.sendPhoneCode(phone) }
    fun loginWithPhoneCode(phone: String, code: String) =
        performLogin { repository.loginWithPhoneCode(phone, code) }
    fun registerWithPhoneCode(phone: String, code: String, password: String) =
        performLogin { repository.registerWithPhoneCode(phone, code, password) }
    fun loginWithPassword(phone: String, password: String) =
        performLogin { repository.loginWithPassword(phone, password) }

    /**
     * Runs the action as a diagnostic auth step. Login completion is reported only when the
     * session is SignedIn afterwards, still matches, and completedLoginSession derives a session
     * from the before and after states.
     */
    private fun performLogin(action: suspend () -> Unit) {
        performAuth(diagnostic = true) {
            val before = session.value as? AuthState.SignedIn
            action()
            val after = session.value as? AuthState.SignedIn ?: return@performAuth
            if (!matchesAuth(after)) return@performAuth
            val gatewayIdentity = repository.gateway.identity()
            val completed = com.briteto.babylog.telemetry.completedLoginSession(
                previous = before,
                current = after,
                identity = gatewayIdentity,
                environment = featureEnvironment,
            ) ?: return@performAuth
            // A failure in the completion callback is swallowed, so it cannot turn a finished
            // login into an error message.
            runCatching { onLoginCompleted(completed) }
        }
    }

    // Runs one auth action at a time, mapping failures to a user message and optionally tracing it.
    private fun performAuth(diagnostic: Boolean = false, action: suspend () -> Unit) {
        // A call made while busy is dropped, not queued. Setting a fresh LoginUiState also clears
        // the previous error and notice.
        if (mutableLogin.value.busy) return
        mutableLogin.value = LoginUiState(busy = true)
        viewModelScope.launch {
            // The state captured here is what matchesAuth checks in the failure path, so failures
            // after a session change are not recorded as login failures.
            val state = session.value
            val signedIn = state as? AuthState.SignedIn
            val telemetrySession = signedIn?.let {
                CloudIdentity(it.userId, it.generation, it.sessionId).telemetrySession(
                    featureEnvironment,
                )
            }
            val span: DiagnosticSpan? =
                if (diagnostic) telemetry?.startSpanForSession(telemetrySession, DiagnosticOperation.LOGIN) else null
            var result = DiagnosticResult.CANCELLED
            try {
                action()
                result = DiagnosticResult.SUCCESS
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failure is recorded only for diagnostic steps, only while auth is unchanged,
                // and never for SESSION_CHANGED.
                if (diagnostic && matchesAuth(state) &&
                    (e as? AuthException)?.reason != AuthFailure.SESSION_CHANGED
                ) {
                    result = DiagnosticResult.FAILURE
                    telemetry?.captureForSession(telemetrySession, DiagnosticOperation.LOGIN, telemetryError(e))
                }
                // The user message is chosen from the AuthException reason. Any other exception
                // has a null reason and falls through to the generic message.
                val message = when ((e as? AuthException)?.reason) {
                    AuthFailure.INVALID_INPUT ->
                        "\u8bf7\u68c0\u67e5\u624b\u673a\u53f7\u3001\u9a8c\u8bc1\u7801\u548c\u5bc6\u7801\u683c\u5f0f\u3002"
                    // When the exception carries retryAfterSeconds, the number is placed into the
                    // message. Otherwise a message without a wait time is used.
                    AuthFailure.RATE_LIMITED ->
                        (e as? AuthException)?.retryAfterSeconds?.let {
                            "\u8bf7\u6c42\u8fc7\u4e8e\u9891\u7e41\uff0c\u8bf7\u7b49\u5f85 $it \u79d2\u540e\u91cd\u8bd5\u3002"
                        } ?: "\u64cd\u4f5c\u8fc7\u4e8e\u9891\u7e41\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002"
                    AuthFailure.REJECTED ->
                        "\u9a8c\u8bc1\u672a\u901a\u8fc7\uff0c\u8bf7\u68c0\u67e5\u8f93\u5165\u6216\u91cd\u65b0\u83b7\u53d6\u9a8c\u8bc1\u7801\u3002"
                    AuthFailure.APPLE_NOT_CONFIGURED ->
                        "Apple \u767b\u5f55\u6682\u672a\u5f00\u653e\u3002\u8bf7\u7ee7\u7eed\u4f7f\u7528\u539f\u6709 iOS \u8d26\u53f7\uff0c\u52ff\u91cd\u65b0\u6ce8\u518c\u4ee5\u514d\u521b\u5efa\u53e6\u4e00\u4e2a\u8d26\u53f7\u3002"
                    AuthFailure.INVALID_CALLBACK ->
                        "\u767b\u5f55\u94fe\u63a5\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u53d1\u8d77 Apple \u767b\u5f55\u3002"
                    AuthFailure.STORAGE ->
                        "\u65e0\u6cd5\u5b89\u5168\u4fdd\u5b58\u767b\u5f55\u72b6\u6001\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u5e94\u7528\u540e\u91cd\u8bd5\u3002"
                    AuthFailure.SESSION_TIME_INVALID ->
                        "\u767b\u5f55\u6709\u6548\u671f\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u624b\u673a\u7684\u65e5\u671f\u548c\u65f6\u95f4\u540e\u91cd\u8bd5\u3002"
                    AuthFailure.INVALID_RESPONSE ->
                        "\u767b\u5f55\u670d\u52a1\u8fd4\u56de\u7684\u7ed3\u679c\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002"
                    // For DISABLED, the message depends on whether cloud consent has been accepted
                    // in the privacy snapshot.
                    AuthFailure.DISABLED ->
                        if (!privacy.snapshot().cloudAccepted) {
                            "\u8bf7\u5148\u9605\u8bfb\u5e76\u9009\u62e9\u662f\u5426\u542f\u7528\u4e91\u7aef\u670d\u52a1\u3002"
                        } else {
                            "\u6682\u65f6\u65e0\u6cd5\u8fde\u63a5\u4e91\u7aef\uff0c\u8bf7\u68c0\u67e5\u66f4\u65b0\u6216\u7a0d\u540e\u91cd\u8bd5\u3002"
                        }
                    AuthFailure.EXPIRED, AuthFailure.SIGN_IN_REQUIRED ->
                        "\u767b\u5f55\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\u3002"
                    AuthFailure.SESSION_CHANGED ->
                        "\u767b\u5f55\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u64cd\u4f5c\u3002"
                    else ->
                        "\u6682\u65f6\u65e0\u6cd5\u8fde\u63a5\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002"
                }
                mutableLogin.update { it.copy(error = message) }
            } finally {
                // busy is cleared in finally, so a failed or cancelled step still unblocks later
                // auth calls. The span finishes with the recorded result.
                span?.finish(result)
                mutableLogin.update { it.copy(busy = false) }
            }
        }
    }

    companion object {
        /**
         * The environment defaults to "isolated" and the context to null. A null context still
         * builds every store from that null value.
         */
        internal fun factory(
            auth: AuthRepository,
            repository: CloudRepository,
            enabled: Boolean,
            family: FamilyRepository,
            timerStore: NursingTimerStore,
            privacy: PrivacyConsentStore,
            rights: RightsRepository,
            reminders: ReminderCoordinator,
            startCloudServices: () -> Unit,
            environment: String = "isolated",
            applicationContext: Context? = null,
            telemetry: TelemetryRuntime? = null,
            onLoginCompleted: (TelemetrySession) -> Unit = {},
            onLogoutCompleted: suspend () -> Unit = {}
        ): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // The factory builds a CloudViewModel for every requested class, and the result is
                // cast unchecked to T.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    CloudViewModel(
                        auth,
                        repository,
                        enabled,
                        family,
                        timerStore,
                        privacy,
                        rights,
                        reminders,
                        startCloudServices,
                        environment,
                        applicationContext,
                        telemetry,
                        onLoginCompleted,
                        onLogoutCompleted
                    ) as T
            }
    }
}
