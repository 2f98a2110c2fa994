package com.briteto.babylog.cloud.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.briteto.babylog.BabyLogApplication
import com.briteto.babylog.cloud.audit.AuditController
import com.briteto.babylog.cloud.auth.AuthRepository
import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.baseline.baselineBatchStore
import com.briteto.babylog.cloud.data.CloudRepository
import com.briteto.babylog.cloud.family.FamilyRepository
import com.briteto.babylog.cloud.food.FoodAcknowledgementStore
import com.briteto.babylog.cloud.food.FoodController
import com.briteto.babylog.cloud.growth.FreeGrowthController
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.cloud.records.NursingTimerState
import com.briteto.babylog.cloud.records.NursingTimerStore
import com.briteto.babylog.cloud.rights.RightsRepository
import com.briteto.babylog.cloud.supplements.FreeSupplementsController
import com.briteto.babylog.cloud.supplements.supplementRequestStore
import com.briteto.babylog.cloud.together.TogetherController
import com.briteto.babylog.cloud.together.togetherPreferenceStore
import com.briteto.babylog.privacy.PrivacyConsentStore
import com.briteto.babylog.reminders.ReminderCoordinator
import com.briteto.babylog.reminders.ReminderKind
import com.briteto.babylog.telemetry.TelemetryRuntime
import com.briteto.babylog.telemetry.TelemetrySession
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class CloudViewModel(
    val auth: AuthRepository,
    val repository: CloudRepository,
    private val enabled: Boolean,
    private val family: FamilyRepository,
    private val timerStore: NursingTimerStore,
    val privacy: PrivacyConsentStore,
    private val rights: RightsRepository,
    val reminders: ReminderCoordinator,
    private val startCloudServices: () -> Unit,
    private val featureEnvironment: String,
    applicationContext: Context?,
    private val telemetry: TelemetryRuntime?,
    private val onLoginCompleted: (TelemetrySession) -> Unit,
    private val onLogoutCompleted: suspend () -> Unit,
) : ViewModel() {
    /**
     * Audit work is tied to viewModelScope and stops when the view model is cleared.
     */
    private val audit = AuditController(auth, repository, viewModelScope)
    val session: StateFlow<AuthState> = auth.state
    val cloud: StateFlow<CloudState> = repository.state
    private val mutableLogin =
        MutableStateFlow(LoginUiState())
    internal val login = mutableLogin.asStateFlow()
    private val mutableStats =
        MutableStateFlow(StatsUiState())
    internal val stats = mutableStats.asStateFlow()
    private val mutableDayTimeline =
        MutableStateFlow(DayTimelineUiState())
    internal val dayTimeline = mutableDayTimeline.asStateFlow()
    private val mutableWork =
        MutableStateFlow(CloudWorkUiState())
    internal val work = mutableWork.asStateFlow()
    /**
     * When growth work removes a vaccine entry, its pending vaccine reminder is cancelled with the
     * given id.
     */
    internal val freeGrowth =
        FreeGrowthController(auth, repository, viewModelScope) { reminders.cancel(ReminderKind.VACCINE, it) }
    private val foodController =
        FoodController(
            auth = auth,
            repository = repository,
            scope = viewModelScope,
            acknowledgementStore = FoodAcknowledgementStore(applicationContext, featureEnvironment),
        )
    private val supplementRequests = supplementRequestStore(applicationContext, featureEnvironment)
    private val baselineRequests = baselineBatchStore(applicationContext, featureEnvironment)
    /**
     * Inside the app, the application's shared store is reused, so the Together controller, the
     * widget router and the rest of the app see the same preferences. Otherwise a store keyed by
     * the feature environment is built.
     */
    private val togetherPreferences =
        (applicationContext as? BabyLogApplication)?.togetherPreferences
            ?: togetherPreferenceStore(applicationContext, featureEnvironment)

    // Together needs cloud sync and, when running inside the app, its application-level switch.
    private val togetherEnabledProvider = {
        enabled && ((applicationContext as? BabyLogApplication)?.togetherEnabled ?: true)
    }
    internal val freeSupplements =
        FreeSupplementsController(
            repository = repository,
            scope = viewModelScope,
            ownerKey = featureEnvironment,
            reminderUpdater = { spec, current ->
                reminders.rescheduleFor(
                    spec,
                    current,
                )
            },
            activeRemindersUpdater = { babyId, identity, supplements, currentBabyId ->
                reminders.rescheduleAll(
                    babyId,
                    identity,
                    supplements,
                    currentBabyId,
                )
            },
            partnerSynchronizer = { rescheduleSupplementReminders() },
            pendingRequests = supplementRequests,
        )
    internal val together =
        TogetherController(
            gateway = repository.gateway,
            auth = auth.state,
            cloud = repository.state,
            loadLocalBabies = { repository.loadBabies() },
            refreshRemoteBabies = { repository.refreshBabies() },
            acceptPrivacy = { privacy.accept() },
            preferences = togetherPreferences,
            ownerKey = featureEnvironment,
            scope = viewModelScope,
            enabledProvider = togetherEnabledProvider,
            selectActivePartnerBaby = { partnerBabyId ->
                select(partnerBabyId)
            },
            refreshActivePartnerBaby = { performWork { repository.refreshChanges() } },
            invalidateBabyData = { affectedBabyIds, requiresCatalogRefresh ->
                if (cloud.value.selectedBabyId in affectedBabyIds) {
                    // Work runs only when the selected baby is among the affected ones. Changes to
                    // other babies are picked up when they are selected. The supplement catalog
                    // reloads only when the caller asks for it.
                    repository.refreshChanges()
                    if (requiresCatalogRefresh) freeSupplements.load()
                }
            },
            partnerSynchronizer = { currentIdentity, widgetBabyIds ->
                (applicationContext as? BabyLogApplication)
                    ?.widgetCoordinator
                    ?.onBabiesMutated(currentIdentity, widgetBabyIds)
            },
            partnerSupplementSynchronizer = { readyIdentity, readyBabyId, target ->
                viewModelScope.launch {
                    togetherSupplementAttempt(readyIdentity, readyBabyId, target)
                }
            },
            partnerSessionSynchronizer = { session ->
                (applicationContext as? BabyLogApplication)
                    ?.widgetCoordinator
                    ?.onTogetherSessionChanged(session)
            },
        )
    /**
     * Null means no nursing timer is currently held.
     */
    private val mutableTimer = MutableStateFlow<NursingTimerState?>(null)
    val timer = mutableTimer.asStateFlow()
    private val mutableFinishingTimerId = MutableStateFlow<String?>(null)
    val finishingTimerId = mutableFinishingTimerId.asStateFlow()
    /**
     * Starts false until the session and privacy collector reports acceptance.
     */
    private val acceptedPrivacy = MutableStateFlow(false)
    val accountPrivacyAccepted = acceptedPrivacy.asStateFlow()
    private val timerLock = Mutex()
    private var foregroundJob: Job? = null
    /**
     * Counter shared with the widget router through the two lambdas below. Advancing it returns
     * the new value, and reading it returns the latest one.
     */
    private var navigationRequest: Long = 0L
    private val widgetTapRouter =
        WidgetTapRouter(
            session = session,
            accountPrivacyAccepted = accountPrivacyAccepted,
            repository = repository,
            together = together,
            togetherPreferences = togetherPreferences,
            togetherEnabledProvider = togetherEnabledProvider,
            ownerKey = featureEnvironment,
            scope = viewModelScope,
            login = login,
            enabled = enabled,
            cancelForegroundWork = {
                foregroundJob?.cancel()
            },
            advanceForegroundWork = { ++navigationRequest },
            currentForegroundWork = { navigationRequest },
        )
    val widgetCommand = widgetTapRouter.widgetCommand

    private val togetherWidgetCommand = widgetTapRouter.togetherWidgetCommand

    private val pendingTogetherWidgetSwitch = widgetTapRouter.pendingTogetherWidgetSwitch
    private val activeTogetherFormGuard = TogetherActiveFormGuard()

    init {
        // Session restore and the background collectors only run while cloud sync is enabled.
        if (enabled) {
            performAuth { auth.restore() }
            viewModelScope.launch {
                combine(session, privacy.changes) { authState, accepted ->
                    val userId = authState.user?.id

                    // A signed-out session counts as accepted, so the privacy gate only applies
                    // once a user is present. Because the data class compares by value, the
                    // collector below runs again only when the user id or the acceptance actually
                    // changes. collectLatest cancels handling of the previous value.
                    AccountAccess(
                        userId = userId,
                        accepted = userId == null || accepted,
                    )
                }.distinctUntilChanged().collectLatest(::sessionPrivacyChanged)
            }
            viewModelScope.launch {
                // Mapping before distinctUntilChanged means the handler fires only when the
                // projected slice changes, not on every cloud emission. collect handles each
                // distinct value in order without cancelling earlier work.
                cloud.map(::cloudChanged).distinctUntilChanged().collect(::cloudCollected)
            }
            viewModelScope.launch {
                cloud.map(::cloudSelectionChanged).distinctUntilChanged().collect(::cloudSelectionCollected)
            }
            viewModelScope.launch {
                // combine waits until both sources have emitted once. Both are state flows, so it
                // starts with their current values.
                combine(
                    cloud.map(::cloudStateSelected),
                    together.state.map(::togetherStateSelected),
                    ::combinedState,
                ).distinctUntilChanged().collect(::combinedCollected)
            }
            viewModelScope.launch {
                // Any change in supplements, cloud state or reminders recomputes the combined
                // value. collectLatest drops an unfinished run when a newer value arrives.
                combine(freeSupplements.state, cloud, reminders.state, ::freeSupplementsCombined)
                    .distinctUntilChanged()
                    .collectLatest(::freeSupplementsChanged)
            }
            viewModelScope.launch {
                cloud.map(::cloudReminderSelected)
                .distinctUntilChanged()
                .collectLatest(::reminderSelectionChanged)
            }
            viewModelScope.launch {
                together.state.map(::togetherOnlyState)
                    .distinctUntilChanged()
                    .collect(::togetherOnlyCollected)
            }
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this map exists
     * only after the init block above has finished. Nothing reached synchronously from init may
     * touch it. linkedMapOf keeps attempts in insertion order.
     */
    private val togetherSupplementAttempts = linkedMapOf<String, TogetherSupplementAttempt>()

    private data class AccountAccess(
        val userId: java.util.UUID?,
        val accepted: Boolean,
    )
}
