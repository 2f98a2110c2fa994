/*
 * Routes the Insights tab between statistics, the growth overview and the growth subpages using
 * two saved strings, section and growthPage. Both reset to their defaults when the baby changes.
 * Effects reload the section's data when the section, page, baby or selection version changes, and
 * report the visible screen for telemetry. The freeGrowth and food controllers expose flows that
 * the pages render, and changes go back through the caller's lambdas. FreeInsightsBaseline needs
 * an identity with a session id before it draws anything. VaccinePlansWorkspace keeps its own
 * editor state on top of the same growth controller.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.briteto.babylog.BabyLogApplication
import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.baseline.BaselinePersistence
import com.briteto.babylog.cloud.baseline.BaselineBatchScope
import com.briteto.babylog.cloud.baseline.baselineBatchStore
import com.briteto.babylog.cloud.food.FoodController
import com.briteto.babylog.cloud.growth.GrowthAgeDetails
import com.briteto.babylog.cloud.growth.GrowthCurvePage
import com.briteto.babylog.cloud.growth.GrowthHistoryBrowser
import com.briteto.babylog.cloud.growth.GrowthOverview
import com.briteto.babylog.cloud.growth.GrowthPresentation
import com.briteto.babylog.cloud.growth.VaccinePage
import com.briteto.babylog.cloud.growth.VaccinePlan
import com.briteto.babylog.cloud.growth.VaccinePlanEditor
import com.briteto.babylog.cloud.milestones.MilestoneLibraryScreen
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.model.GrowthMilestonePreset
import com.briteto.babylog.reminders.ReminderKind
import com.briteto.babylog.reminders.rememberReminderPermissionAction
import com.briteto.babylog.telemetry.TelemetryEntry
import com.briteto.babylog.telemetry.ui.LocalTelemetryEntriesExposed
import com.briteto.babylog.telemetry.ui.rememberTelemetryEntry
import com.briteto.babylog.ui.SubpageScaffold
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * The Insights tab: statistics and growth, and from growth the curve, history, milestones, baseline,
 * vaccine plans and solid-food archive. The section and growth page are saved, so a subpage
 * survives recreation; each subpage's back returns to the growth overview.
 */
@Composable
internal fun FreeInsightsWorkspace(
    model: CloudViewModel,
    state: CloudState,
    baby: CloudBaby,
    onAdd: (String) -> Unit,
    onGrowthReview: (CloudEvent) -> Unit,
    onPlanVaccine: (VaccinePlan) -> Unit,
    onDeleteEvent: (CloudEvent) -> Unit,
    onUsePreset: (GrowthMilestonePreset?) -> Unit,
    onEditProfile: (() -> Unit)?,
    onSaveFoodProfile: (CloudBaby, JsonObject, () -> Unit) -> Unit,
    onSaveRecord: (CoreEventDraft, String, () -> Unit) -> Unit,
    onAutoLinkMealSymptom: (String?) -> Unit,
    onReviewingChanged: (CloudEvent) -> Unit,
    snackbar: SnackbarHostState,
    scope: CoroutineScope,
) {
    val controller = model.freeGrowth
    val foodController = model.foodController
    // Keyed on baby.id, so switching babies returns to statistics, the growth overview, and closed
    // age details.
    val section = rememberSaveable(baby.id) { mutableStateOf("stats") }
    val growthPage = rememberSaveable(baby.id) { mutableStateOf("overview") }
    val ageDetails = rememberSaveable(baby.id) { mutableStateOf(false) }
    val history = controller.history.collectAsStateWithLifecycle()
    val browser by controller.browser.collectAsStateWithLifecycle()
    val plans by controller.plans.collectAsStateWithLifecycle()
    val foodUi by foodController.state.collectAsStateWithLifecycle()
    val session by model.session.collectAsStateWithLifecycle()
    // Null unless signed in; the food subpage and the baseline receive it as the actor.
    val actor = session as? AuthState.SignedIn
    // Null when the application context is not BabyLogApplication; reportScreen is called with it
    // either way.
    val app = LocalContext.current.applicationContext as? BabyLogApplication
    val entriesExposed = LocalTelemetryEntriesExposed.current
    val statsEntry = rememberTelemetryEntry(TelemetryEntry.STATS, baby.id)
    val foodEntry = rememberTelemetryEntry(TelemetryEntry.FOOD_ARCHIVE, baby.id)
    // Data loads only for the section and page now shown, and again after the selection version
    // changes.
    LaunchedEffect(section.value, growthPage.value, baby.id, model.repository.selectionVersion) {
        loadSectionData(state, controller, foodController, section, growthPage)
    }
    LaunchedEffect(section.value, entriesExposed) { reportScreen(app, entriesExposed, section) }
    // Editable when the record can be reviewed, or when the state is writable, the repository
    // allows the edit and the record belongs to this baby. The same check decides deletion in the
    // history browsers.
    val canEdit: (CloudEvent) -> Boolean = { event -> model.canReviewTimelineEvent(event, state) || (state.canWrite && model.repository.canEdit(event) && event.babyId == baby.id) }
    // Sets both values, because the plans and food sections are matched before any growth page.
    val toOverview = { section.value = "growth"; growthPage.value = "overview" }
    when {
        // Branch order matters: plans and food come first, and any other combination, including
        // statistics or an unrecognised growth page, falls through to the tabbed view.
        section.value == "plans" -> VaccinePlansWorkspace(model, state, baby, { onAdd("vaccine") }, onPlanVaccine, onGrowthReview, snackbar, scope, toOverview)
        // Food writing is allowed for caregivers too, while plan management below is limited to
        // owners and admins.
        section.value == "food" -> SubpageScaffold("辅食档案", toOverview, scrollable = false, actions = { FoodArchiveRefreshMenu(foodController, foodUi) }) {
            with(
                FreeInsightsSubpageContent(
                    foodUi, foodController, baby, state, state.canWrite, foodUi.role in setOf("owner", "admin", "caregiver"), actor,
                    onAdd, onAutoLinkMealSymptom, onGrowthReview, onSaveRecord, onSaveFoodProfile,
                ),
            ) { InsightsSubpageContent() }
        }
        // 1 pages toward older records, -1 toward newer, and no argument refreshes the current
        // page.
        section.value == "growth" && growthPage.value == "history" -> GrowthHistoryBrowser(
            baby, browser.events, browser.loading, browser.hasOlder, browser.hasNewer, browser.error,
            onOlder = { controller.loadHistoryPage(1) }, onNewer = { controller.loadHistoryPage(-1) }, onRefresh = { controller.loadHistoryPage() },
            canEdit = canEdit, canDelete = canEdit, onEdit = onGrowthReview, onDelete = onDeleteEvent, onBack = toOverview,
            onAdd = { onAdd("measurement") },
        )
        // Keyed on the baby, the shared events and the growth history, so visible events are
        // recomputed only when one of them changes.
        section.value == "growth" && growthPage.value == "curve" -> GrowthCurvePage(
            baby, remember(baby, state.events, history.value) { GrowthPresentation.build(baby, controller.visibleEvents(state)) }, state.canWrite, canEdit, onGrowthReview,
            onAdd = { onAdd("measurement") }, onBack = toOverview,
        )
        // Back returns to the milestone library rather than the overview, and adding passes no
        // preset.
        section.value == "growth" && growthPage.value == "milestone-history" -> GrowthHistoryBrowser(
            baby, browser.events, browser.loading, browser.hasOlder, browser.hasNewer, browser.error,
            onOlder = { controller.loadHistoryPage(1) }, onNewer = { controller.loadHistoryPage(-1) }, onRefresh = { controller.loadHistoryPage() },
            canEdit = canEdit, canDelete = canEdit, onEdit = onGrowthReview, onDelete = onDeleteEvent,
            onBack = { growthPage.value = "milestones" }, onAdd = { onUsePreset(null) }, kind = "milestone",
        )
        // The library treats the history as complete once no more pages remain.
        section.value == "growth" && growthPage.value == "milestones" -> MilestoneLibraryScreen(
            baby, controller.visibleEvents(state), !history.value.hasMore, history.value.loading, history.value.error.orEmpty(),
            state.canWrite, canEdit, onUsePreset, onGrowthReview, { controller.loadHistory() },
            { growthPage.value = "milestone-history" }, toOverview,
        )
        section.value == "growth" && growthPage.value == "baseline" -> SubpageScaffold("成长基线", toOverview, scrollable = false) {
            FreeInsightsBaseline(model, state, baby, history, growthPage)
        }
        else -> Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Index 1 marks growth; every other section highlights statistics.
                TabRow(selectedTabIndex = if (section.value == "growth") 1 else 0, modifier = Modifier.weight(1f)) {
                    FreeInsightsWorkspaceTabs(statsEntry, section)
                }
                FreeInsightsGrowthRefreshMenu(controller, section, history, growthPage, ageDetails)
            }
            Box(Modifier.weight(1f)) {
                if (section.value == "growth") {
                    // Uses the same keys as the curve page, so both build the same presentation
                    // from the same inputs.
                    val data = remember(baby, state.events, history.value) { GrowthPresentation.build(baby, controller.visibleEvents(state)) }
                    GrowthOverview(
                        baby, data, history.value.error, plans.plans.firstOrNull()?.name, Modifier,
                        onRefresh = { controller.loadHistory(); controller.loadPlans() },
                        onCurve = { growthPage.value = "curve" },
                        onBrowseHistory = { growthPage.value = "history" },
                        onMilestones = { growthPage.value = "milestones" },
                        onVaccines = { section.value = "plans" },
                        stageContent = { VaccinePlanRow(plans, section) },
                        headerContent = { FoodArchiveRow(state, baby, foodEntry, section) },
                    )
                } else {
                    StatisticsWorkspace(model, state, baby, onEvent = onReviewingChanged)
                }
            }
        }
    }
    // The edit action exists only when onEditProfile is given, and it closes the dialog before
    // editing.
    if (ageDetails.value) GrowthAgeDetails(baby, { ageDetails.value = false }, onEditProfile?.let { edit -> { ageDetails.value = false; edit() } })
}

/** The baseline completion, with its drafts kept on the device for this account and baby. */
@Composable
private fun FreeInsightsBaseline(
    model: CloudViewModel,
    state: CloudState,
    baby: CloudBaby,
    history: androidx.compose.runtime.State<com.briteto.babylog.cloud.growth.GrowthHistoryUiState>,
    growthPage: androidx.compose.runtime.MutableState<String>,
) {
    val plans by model.freeGrowth.plans.collectAsStateWithLifecycle()
    val session by model.session.collectAsStateWithLifecycle()
    // Read at each composition, so a changed identity rebuilds the persistence below.
    val identity = model.repository.gateway.identity()
    val context = LocalContext.current.applicationContext
    val store = remember(context, model.featureEnvironment) { baselineBatchStore(context, model.featureEnvironment) }
    // Drafts are scoped to the feature environment, the identity and the baby. With no identity or
    // a blank session id this is null, and the early return draws nothing.
    val persistence = remember(identity, baby.id) {
        identity?.takeIf { it.sessionId.isNotBlank() }?.let { BaselinePersistence(BaselineBatchScope(model.featureEnvironment, it, baby.id), store) }
    } ?: return
    // Each completed item is created or confirmed in the repository under the item's own id.
    FreeInsightsBaselineCompletion(
        model.freeGrowth, state, plans, state.canWrite, baby, model, session as? AuthState.SignedIn,
        model.repository.selectionVersion, { item -> model.repository.createOrConfirm(item.draft, item.id) },
        growthPage, persistence, history,
    )
}

/** The food controller's profile save, handed to the food archive's stage settings. */
internal fun profileAction(model: CloudViewModel): (CloudBaby, JsonObject, () -> Unit) -> Unit = model.foodController.saveProfileAction()

/**
 * The vaccine plans: the list, a plan's editor with its reminder, and deletion with its undo on
 * [snackbar]; a plan's vaccine is recorded through [onRecordPlan], and the records through the usual editor.
 */
@Composable
internal fun VaccinePlansWorkspace(
    model: CloudViewModel,
    state: CloudState,
    baby: CloudBaby,
    onAddRecord: () -> Unit,
    onRecordPlan: (VaccinePlan) -> Unit,
    onEditRecord: (CloudEvent) -> Unit,
    snackbar: SnackbarHostState,
    scope: CoroutineScope,
    onBack: () -> Unit,
) {
    val controller = model.freeGrowth
    val plans by controller.plans.collectAsStateWithLifecycle()
    val history by controller.history.collectAsStateWithLifecycle()
    val reminders by model.reminders.state.collectAsStateWithLifecycle()
    // Requesting permission runs the view model's request in the caller's scope.
    val requestPermission = rememberReminderPermissionAction { scope.launch { model.requestReminderPermission() } }
    // Plans and vaccine history reload when the baby or the selection version changes.
    LaunchedEffect(baby.id, model.repository.selectionVersion) { controller.loadPlans(); controller.loadHistory() }
    // The plan being edited lives only in memory, while creatingType is saved. After recreation a
    // new-plan editor reopens, but an edit of an existing plan does not.
    var editing by remember(baby.id) { mutableStateOf<VaccinePlan?>(null) }
    var creatingType by rememberSaveable(baby.id) { mutableStateOf<String?>(null) }
    // Managing plans needs write access and the owner or admin role reported with the plans.
    val canManage = state.canWrite && plans.role in setOf("owner", "admin")
    // Create and edit each clear the other mode, so only one editor state is set. Deleting from
    // the list also shows the undo snackbar.
    VaccinePage(
        plans.plans,
        controller.visibleEvents(state).filter { it.type == "vaccine" },
        plans.loading,
        plans.error,
        canManage,
        state.canWrite,
        onRefresh = { controller.loadPlans(); controller.loadHistory() },
        onCreate = { type -> editing = null; creatingType = type },
        onEdit = { plan -> creatingType = null; editing = plan },
        onDelete = { plan -> controller.deletePlan(plan); scope.launch { vaccinePlanDeletedSnackbar(snackbar, controller, plan) } },
        onRecord = onRecordPlan,
        onAddRecord = onAddRecord,
        onEditRecord = onEditRecord,
        onBack = onBack,
        sectionLoading = history.loading,
        pageError = history.error,
    )
    // The editor shows for either mode; plan is null when creating.
    if (editing != null || creatingType != null) {
        val plan = editing
        // onSave captures the identity before the asynchronous save, so the reminder sync uses the
        // account that saved. The type defaults to the creating type, then the plan's type, then
        // "appointment". hasWindow is null for a new plan. Deleting from the editor closes it
        // without the undo snackbar.
        VaccinePlanEditor(
            plan = plan,
            busy = plans.loading,
            error = plans.error,
            canSave = canManage,
            onDismiss = { editing = null; creatingType = null },
            onSave = { draft ->
                val captured = model.repository.gateway.identity()
                controller.savePlan(draft, plan) { saved ->
                    editing = null; creatingType = null
                    // The saved plan's reminder follows the editor's switch.
                    captured?.let { scope.launch { syncVaccineReminder(saved, draft, model, it) } }
                }
            },
            defaultType = creatingType ?: plan?.planType ?: "appointment",
            // A saved plan's reminder switch starts as its reminder stands.
            hasWindow = plan?.let { p -> reminders.reminders.any { it.kind == ReminderKind.VACCINE && it.resourceId == p.id } },
            onDelete = { plan?.let(controller::deletePlan); editing = null },
            permissionGranted = reminders.permissionGranted,
            onRequestNotificationPermission = requestPermission,
        )
    }
}
