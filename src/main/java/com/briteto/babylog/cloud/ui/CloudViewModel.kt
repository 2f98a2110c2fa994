package com.briteto.babylog.cloud.ui

import androidx.lifecycle.ViewModel
import com.briteto.babylog.cloud.audit.AuditController
import com.briteto.babylog.cloud.auth.AuthRepository
import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.baseline.BaselineBatchStore
import com.briteto.babylog.cloud.data.CloudRepository
import com.briteto.babylog.cloud.family.FamilyRepository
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

/**
 * Internal members below can be reached from other code in this module, while private ones are
 * used only inside this class.
 */
class CloudViewModel(
    private val auth: AuthRepository,
    private val repository: CloudRepository,
    private val enabled: Boolean,
    private val family: FamilyRepository,
    internal val timerStore: NursingTimerStore,
    private val privacy: PrivacyConsentStore,
    private val rights: RightsRepository,
    private val reminders: ReminderCoordinator,
    internal val startCloudServices: () -> Unit,
    private val featureEnvironment: String,
    internal val telemetry: TelemetryRuntime,
    private val onLoginCompleted: (TelemetrySession) -> Unit,
    internal val onLogoutCompleted: suspend () -> Unit,
    private val audit: AuditController,
) : ViewModel() {
    private var foregroundJob: Job? = null
    private var navigationRequest = 0L
    internal var activeBootstrapCount = 0
    internal var statsJob: Job? = null
    internal var statsRequest = 0L
    internal var dayJob: Job? = null
    internal var dayRequest = 0L
    internal var displayedTimerScope: Pair<String, String>? = null
    internal var observedSession: AuthState.SignedIn? = null

    /**
     * These lateinit properties hold no value until assigned, and reading one before then throws
     * UninitializedPropertyAccessException, so assignment has to come before any use.
     */
    private lateinit var session: StateFlow<AuthState>
    private lateinit var cloud: StateFlow<CloudState>
    private lateinit var mutableLogin: MutableStateFlow<LoginUiState>
    private lateinit var login: StateFlow<LoginUiState>
    /**
     * The writable flow is internal, so other code in this module can set stats state, while the
     * read-only view stays private. The same split applies to the day timeline, work, timer,
     * finishing timer id and accepted privacy flows.
     */
    internal lateinit var mutableStats: MutableStateFlow<StatsUiState>
    private lateinit var stats: StateFlow<StatsUiState>
    internal lateinit var mutableDayTimeline: MutableStateFlow<DayTimelineUiState>
    private lateinit var dayTimeline: StateFlow<DayTimelineUiState>
    internal lateinit var mutableWork: MutableStateFlow<CloudWorkUiState>
    private lateinit var work: StateFlow<CloudWorkUiState>
    private lateinit var freeGrowth: FreeGrowthController
    private lateinit var foodController: FoodController
    private lateinit var supplementRequests: SupplementRequestStore
    private lateinit var baselineRequests: BaselineBatchStore
    private lateinit var togetherPreferences: TogetherPreferenceStore
    private lateinit var togetherEnabledProvider: () -> Boolean
    private lateinit var freeSupplements: FreeSupplementsController
    private lateinit var together: TogetherController
    internal lateinit var mutableTimer: MutableStateFlow<NursingTimerState>
    private lateinit var timer: StateFlow<NursingTimerState>
    internal lateinit var mutableFinishingTimerId: MutableStateFlow<String?>
    private lateinit var finishingTimerId: StateFlow<String?>
    internal lateinit var acceptedPrivacy: MutableStateFlow<Boolean>
    private lateinit var accountPrivacyAccepted: StateFlow<Boolean>
    /**
     * A kotlinx Mutex is not reentrant, so code that already holds timerLock must not lock it
     * again, or it suspends forever.
     */
    internal lateinit var timerLock: Mutex
    private lateinit var widgetTapRouter: WidgetTapRouter

    /** Routing command emitted from a widget tap. */
    private lateinit var widgetCommand: StateFlow<WidgetUiCommand?>

    /** Same idea, for Together handoffs from a widget. */
    private lateinit var togetherWidgetCommand: StateFlow<TogetherWidgetCommand?>

    /** A Together widget switch that is waiting to be applied. */
    private lateinit var pendingTogetherWidgetSwitch: StateFlow<PendingTogetherWidgetSwitch?>

    private lateinit var activeTogetherFormGuard: TogetherActiveFormGuard

    /** Supplement attempts started from a Together screen, by key. */
    internal val togetherSupplementAttempts =
        linkedMapOf<String, TogetherSupplementAttempt>()
}
