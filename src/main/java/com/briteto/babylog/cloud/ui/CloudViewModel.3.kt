package com.briteto.babylog.cloud.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.briteto.babylog.cloud.audit.AuditController
import com.briteto.babylog.cloud.auth.AuthRepository
import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.baseline.BaselineBatchStore
import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.data.CloudRepository
import com.briteto.babylog.cloud.family.FamilyRepository
import com.briteto.babylog.cloud.food.FoodController
import com.briteto.babylog.cloud.growth.FreeGrowthController
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.cloud.records.NursingTimerScope
import com.briteto.babylog.cloud.records.NursingTimerState
import com.briteto.babylog.cloud.records.NursingTimerStore
import com.briteto.babylog.cloud.rights.RightsRepository
import com.briteto.babylog.cloud.supplements.FreeSupplementsController
import com.briteto.babylog.cloud.supplements.SupplementRequestStore
import com.briteto.babylog.cloud.supplements.SupplementScope
import com.briteto.babylog.cloud.together.TogetherBabyState
import com.briteto.babylog.cloud.together.TogetherController
import com.briteto.babylog.cloud.together.TogetherPairPreference
import com.briteto.babylog.cloud.together.TogetherPreferenceStore
import com.briteto.babylog.cloud.together.TogetherSession
import com.briteto.babylog.privacy.PrivacyConsentStore
import com.briteto.babylog.reminders.ReminderCoordinator
import com.briteto.babylog.telemetry.TelemetryRuntime
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Every controller below shares this view model's session, cloud and work flows. The feature
 * environment, "isolated" by default, is passed to each store-backed controller.
 */
class CloudViewModel internal constructor(
    val auth: AuthRepository,
    val repository: CloudRepository,
    val enabled: Boolean,
    val family: FamilyRepository,
    nursingTimerStore: NursingTimerStore,
    val privacy: PrivacyConsentStore,
    val rights: RightsRepository,
    val reminders: ReminderCoordinator,
    internal val togetherEnabledProvider: () -> Boolean,
    internal val featureEnvironment: String = "isolated",
    context: Context? = null,
    telemetryRuntime: TelemetryRuntime? = null,
    onError: (Throwable) -> Unit = {},
    onTogetherWidgetStateChanged: suspend () -> Unit = {},
) : ViewModel() {

    internal val audit = AuditController(telemetryRuntime)
    // WhileSubscribed(5_000) keeps the upstream alive for five seconds after the last subscriber
    // leaves. A short gap, such as a configuration change, then does not restart it.
    val session: StateFlow<AuthState> = auth.state.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = AuthState.Disabled("구글 로그인 설정을 확인해 주세요."),
    )
    // Before the repository emits, the state shows only the enabled flag passed to this view
    // model.
    val cloud: StateFlow<CloudState> = repository.observeState(session).stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = CloudState(enabled = enabled),
    )
    val login: StateFlow<LoginUiState> = session.map { authState ->
        LoginUiState(authState = authState)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), LoginUiState())
    private val mutableStats = MutableStateFlow(StatsUiState())
    val stats: StateFlow<StatsUiState> = mutableStats
    private val mutableDayTimeline = MutableStateFlow(DayTimelineUiState())
    val dayTimeline: StateFlow<DayTimelineUiState> = mutableDayTimeline
    private var dayRequest = 0L
    private var dayJob: Job? = null
    private var statsRequest = 0L
    private var statsJob: Job? = null
    private val mutableWork = MutableStateFlow(CloudWorkUiState())
    val work: StateFlow<CloudWorkUiState> = mutableWork
    internal val freeGrowth = FreeGrowthController(
        repository = repository,
        session = session,
        cloud = cloud,
        work = mutableWork,
    )
    internal val foodController = FoodController(
        repository = repository,
        session = session,
        cloud = cloud,
        work = mutableWork,
        nativeTelemetry = telemetryRuntime?.foodController(session),
    )
    internal val supplementRequests = SupplementRequestStore(context)
    internal val baselineRequests = BaselineBatchStore(context)
    internal val togetherPreferences = TogetherPreferenceStore(context)
    internal val freeSupplements = FreeSupplementsController(
        repository = repository,
        session = session,
        cloud = cloud,
        requests = supplementRequests,
        reminders = reminders,
        featureEnvironment = featureEnvironment,
        togetherEnabled = togetherEnabledProvider,
        togetherPreferences = togetherPreferences,
    )
    internal val together = TogetherController(
        repository = repository,
        session = session,
        cloud = cloud,
        work = mutableWork,
        supplements = freeSupplements,
        baselines = baselineRequests,
        featureEnvironment = featureEnvironment,
        nativeTelemetry = telemetryRuntime?.togetherController(session),
        onSupplementsSettled = { togetherSession, babyId, baby ->
            rescheduleTogetherSupplementReminders(
                togetherSession = togetherSession,
                babyId = babyId,
                babyState = baby,
            )
        },
        onReminderEntitlementsChanged = {
            viewModelScope.launch {
                // Launched in viewModelScope, so the reapply is cancelled together with the view
                // model.
                freeSupplements.reapplyCachedMetadataReminder()
            }
        },
    )
    private val mutableTimer = MutableStateFlow<NursingTimerState?>(null)
    val timer: StateFlow<NursingTimerState?> = mutableTimer
    private val mutableFinishingTimerId = MutableStateFlow<String?>(null)
    val finishingTimerId: StateFlow<String?> = mutableFinishingTimerId
    private var displayedTimerScope: Pair<String, String>? = null
    // flatMapLatest stops observing the previous user's consent when the session changes. Any
    // state other than SignedIn reads as not accepted.
    val accountPrivacyAccepted: StateFlow<Boolean> = session.flatMapLatest { authState ->
        val signedIn = authState as? AuthState.SignedIn
        if (signedIn == null) flowOf(false)
        else privacy.observeAccepted(signedIn.userId, signedIn.generation, signedIn.sessionId)
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = false,
    )
    @Suppress("DEPRECATION")
    internal val widgetTapRouter = WidgetTapRouter()
    val widgetCommand: StateFlow<WidgetUiCommand?> = widgetTapRouter.command
    @Suppress("DEPRECATION")
    internal val togetherWidgetCommand: StateFlow<TogetherWidgetCommand?> = MutableStateFlow(null)
    @Suppress("DEPRECATION")
    internal val pendingTogetherWidgetSwitch: StateFlow<PendingTogetherWidgetSwitch?> = MutableStateFlow(null)
    internal val activeTogetherFormGuard = TogetherActiveFormGuard()

    // Any read failure, a pair that is not exactly two IDs, or the same baby listed twice counts
    // as not together. Only an explicit TOGETHER preference returns true.
    private fun hasActiveTogetherPreference(userId: String): Boolean {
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

    // Cancelling the jobs and bumping both request counters gives the next load a number that no
    // earlier load holds. Every flow is then set back to its empty default, so nothing from the
    // previous account stays visible.
    private fun resetPresentation() {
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

    // A captured state still holds only if the generation is unchanged. A signed-in capture also
    // needs the same user and session ID. Any other capture, such as Disabled, holds only while
    // the current state is SignedOut.
    private fun matchesAuth(captured: AuthState): Boolean {
        val current = session.value
        return current.generation == captured.generation &&
            when (captured) {
                is AuthState.SignedIn -> current is AuthState.SignedIn &&
                    current.userId == captured.userId &&
                    current.sessionId == captured.sessionId
                else -> current is AuthState.SignedOut
            }
    }

    // Returns without scheduling unless a supplement scope, metadata, a signed-in session and the
    // scoped baby in the cloud state all exist.
    internal suspend fun rescheduleSupplementReminders() {
        val supplementState = freeSupplements.state.value
        val scope = supplementState.scope ?: return
        val metadata = supplementState.metadata ?: return
        val signedIn = session.value as? AuthState.SignedIn ?: return
        val baby = cloud.value.babies.firstOrNull { it.id == scope.babyId } ?: return
        // Drops a scope left over from an earlier selection or session: the baby must still be
        // selected without pending verification, and both the identity and the selection version
        // must match the current ones.
        if (
            !isCurrent(signedIn, scope.babyId) ||
            CloudIdentity(signedIn.userId, signedIn.generation, signedIn.sessionId) != scope.identity ||
            repository.selectionVersion != scope.selectionVersion
        ) return
        reminders.rescheduleSupplements(
            scope = scope,
            metadata = metadata.current,
            supplements = freeSupplements.visibleToday(),
            medicationTrackingEnabled = HomeTrackingPolicy.enabled(baby.raw)
                .contains("medication"),
        )
    }

    internal suspend fun rescheduleTogetherSupplementReminders(
        togetherSession: TogetherSession,
        babyId: String,
        babyState: TogetherBabyState,
    ) {
        // A Together session that has been replaced must not schedule reminders, so this check
        // runs before any other work.
        if (!together.isSessionCurrent(togetherSession)) return
        val metadata = babyState.supplementMetadata ?: return
        // The same system zone is used to pick today and to judge completion, so both use one day
        // boundary.
        val zone = ZoneId.systemDefault()
        val today = Instant.now().atZone(zone).toLocalDate()
        val todayComplete = babyState.todayMedicationsIsComplete(today, zone)
        // Returns without rescheduling while today's medication list is incomplete, so existing
        // reminders are left as they are.
        if (!todayComplete) return
        // Only the selected baby carries the repository's selection version.
        val selectionVersion = if (cloud.value.selectedBabyId == babyId) {
            repository.selectionVersion
        } else {
            // A baby that is not selected gets 0L, so its scope never equals one that carries the
            // repository's live selection version.
            0L
        }
        val scope = SupplementScope(
            environment = featureEnvironment,
            identity = togetherSession.identity,
            babyId = babyId,
            selectionVersion = selectionVersion,
        )
        reminders.rescheduleSupplements(
            scope = scope,
            metadata = metadata.current,
            supplements = babyState.todayMedications,
            medicationTrackingEnabled = babyState.trackingTypes
                .contains("medication"),
        )
    }

    // Also false while the cloud state still requires verification, even if the auth state and the
    // selected baby match.
    private fun isCurrent(captured: AuthState.SignedIn, babyId: String): Boolean =
        matchesAuth(captured) &&
            cloud.value.selectedBabyId == babyId &&
            cloud.value.requiresVerification.not()

    // Null when no one is signed in or no baby is selected. The scope is keyed by user, baby and
    // generation, not by session ID.
    private fun currentTimerScope(): NursingTimerScope? {
        val signedIn = session.value as? AuthState.SignedIn ?: return null
        val babyId = cloud.value.selectedBabyId ?: return null
        return NursingTimerScope(
            userId = signedIn.userId,
            babyId = babyId,
            generation = signedIn.generation,
        )
    }

}
