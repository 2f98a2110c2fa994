/*
 * Renders the supplement and medication page and a compact home-screen card, both fed by the
 * supplement feature state, cloud state and reminder state held in the CloudViewModel. The page
 * keeps its tab, clock, plan selection and reminder flags in Compose state and passes those
 * holders down to the panel that lists the plans. Most of that state is keyed on the feature
 * scope, and the tab on the selected baby, so switching either starts fresh. The page reloads
 * whenever the scope or the local date changes, and a clock ticking once a minute is what notices
 * midnight. The card checks whether today's data needs a refresh, then turns the plans due today
 * and today's events into a checklist preview.
 */
package com.briteto.babylog.cloud.supplements

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.ui.CloudViewModel
import com.briteto.babylog.reminders.rememberReminderPermissionAction
import com.briteto.babylog.ui.BabyLogCard
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.CategoryKicker
import com.briteto.babylog.ui.PageRefreshMenu
import com.briteto.babylog.ui.SubpageScaffold
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.ZoneId

@Composable
fun SupplementWorkspace(
    model: CloudViewModel,
    onTemporary: () -> Unit,
    onClose: () -> Unit,
    startOnPlans: Boolean = false,
) {
    val control = model.freeSupplements
    // The State objects are kept as well as their delegated values because the inner panel
    // receives the holders themselves and reads them there.
    val feature = control.state.collectAsStateWithLifecycle()
    val state by feature
    val shared = model.cloud.collectAsStateWithLifecycle()
    val cloudState by shared
    val reminders = model.reminders.state.collectAsStateWithLifecycle()
    val reminderState by reminders
    // Keyed on the selected baby, so picking another baby puts the tab back to "plans" or "today",
    // depending on startOnPlans.
    val section = rememberSaveable(cloudState.selectedBabyId) {
        mutableStateOf(if (startOnPlans) "plans" else "today")
    }
    var tab by section
    val scope = rememberCoroutineScope()
    // The inner panel receives the same holder, so each tick recomposes both layers against one
    // shared time.
    val clock = remember { mutableStateOf(Instant.now()) }
    var now by clock
    // A null id means no existing plan is being edited; the key on scope clears the selection when
    // the scope changes.
    val editingId = rememberSaveable(state.scope) { mutableStateOf<String?>(null) }
    var selectedPlanId by editingId
    // Starts true when the page opens on plans, so that path opens the editor for a new plan
    // straight away.
    val adding = rememberSaveable(state.scope) { mutableStateOf(startOnPlans) }
    var addingPlan by adding
    // These use plain remember rather than rememberSaveable, so they do not survive recreation;
    // keying on scope also resets them when the scope changes.
    val reminderBusy = remember(state.scope) { mutableStateOf(false) }
    val reminderError = remember(state.scope) { mutableStateOf<String?>(null) }
    val reminderRevision = remember(state.scope) { mutableIntStateOf(0) }
    val zoneId = ZoneId.systemDefault()
    val today = now.atZone(zoneId).toLocalDate()
    // Tick the clock every minute so the checklist follows the day change.
    LaunchedEffect(Unit) {
        // The loop ends only when the effect leaves composition and its coroutine is cancelled.
        while (true) {
            delay(60_000)
            now = Instant.now()
        }
    }
    // A tick that crosses midnight changes today, which restarts this effect and loads the new
    // day's data.
    LaunchedEffect(state.scope, today, zoneId) { control.load() }
    var planSaveGeneration by remember(state.scope) { mutableIntStateOf(0) }
    var pendingPlanId by remember(state.scope) { mutableStateOf<String?>(null) }
    var planSaving by remember(state.scope) { mutableStateOf(false) }
    // onForeground is called right away and does not wait for the permission refresh launched just
    // before it.
    val requestSupplementReminders = rememberReminderPermissionAction {
        scope.launch {
            refreshReminderPermission(model)
        }
        model.onForeground()
    }
    // Does nothing while a load or save is running, the same condition that disables the refresh
    // menu item.
    val refreshSupplements = {
        if (!state.loading && !state.busy) control.load()
    }

    SubpageScaffold(
        title = "补剂 & 药品",
        onBack = onClose,
        modifier = Modifier.testTag("supplement-workspace"),
        // The panels scroll in their own column.
        scrollable = false,
        actions = {
            PageRefreshMenu(
                title = "补剂与药品",
                onRefresh = refreshSupplements,
                refreshTag = "supplement-refresh",
                refreshEnabled = !state.loading && !state.busy,
            )
        },
    ) {
        SupplementModeToggle(tab, onTemporary) { tab = it }
        // The error sits above every branch below, so it also shows on the temporary tab and on
        // the permission page.
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // This also shows while nothing has loaded, because only a complete load of today counts.
        if (!control.todayIsComplete(now, zoneId)) {
            Text("日期已更新，正在刷新补剂清单。", Modifier.testTag("supplement-loading"))
        }
        when {
            // The spinner replaces content only on a first load; once metadata exists, a reload
            // keeps the old content on screen.
            state.loading && state.metadata == null ->
                AdaptiveStatePanel(true, null, null, null, Modifier.testTag("supplement-loading")) {}
            // Checked before the tab, so the temporary tab is hidden too when verification is
            // required.
            cloudState.requiresVerification -> EmptyPage(title = "没有权限读取补剂")
            tab == "temporary" -> SupplementTemporaryPage(reminderState, onTemporary)
            else -> SupplementWorkspace(
                feature, section, control, refreshSupplements, onTemporary, adding, editingId, reminderBusy, reminderError,
                reminders, requestSupplementReminders, scope, model, reminderRevision, shared, clock,
            )
        }
    }
    // If a reload drops the selected plan from the current list, this becomes null and the editor
    // closes unless a new plan is being added.
    val selectedPlan = remember(selectedPlanId, state.scope, state.metadata) {
        state.metadata?.current?.firstOrNull { it.id == selectedPlanId }
    }
    if (addingPlan || selectedPlan != null) {
        // The key discards the editor's internal draft state whenever the scope, the selected plan
        // or the adding mode changes.
        key(state.scope, selectedPlanId, addingPlan) {
            // An existing plan starts with its stored reminder setting; a new plan starts with a
            // default setting.
            val setting = selectedPlan?.let(control::reminder) ?: SupplementReminderSetting()
            SupplementPlanEditor(
                plan = selectedPlan,
                initialReminder = setting,
                loading = state.busy,
                error = state.error,
                readOnly = state.metadata?.canManage != true || state.loading,
                onDismiss = {
                    addingPlan = false
                    selectedPlanId = null
                },
                onSave = { draft ->
                    control.save(selectedPlan, draft) {
                        addingPlan = false
                        selectedPlanId = null
                    }
                },
            )
        }
    }
}

@Composable
fun SupplementHomeCard(
    model: CloudViewModel,
    now: Instant,
    zone: ZoneId,
    onOpen: () -> Unit,
    onTemporary: () -> Unit,
) {
    val feature by model.freeSupplements.state.collectAsStateWithLifecycle()
    val shared by model.cloud.collectAsStateWithLifecycle()
    val today = now.atZone(zone).toLocalDate()
    // busy is one of the keys, so the refresh check runs again after a save finishes; it does
    // nothing while busy or while no scope is set.
    LaunchedEffect(feature.scope, today, zone, feature.busy) {
        if (!feature.busy) {
            val scope = feature.scope
            if (scope != null) model.freeSupplements.refreshTodayIfNeeded(scope, now, zone)
        }
    }
    // visibleToday takes no arguments, so these keys are the only thing that makes it recompute.
    val events = remember(shared, feature, today, zone) { model.freeSupplements.visibleToday() }
    val todayComplete = model.freeSupplements.todayIsComplete(now, zone)
    val due = feature.metadata?.current.orEmpty().filter { it.due(today, zone) }
    // With no metadata the checklist is null, completed counts 0 and the preview is empty.
    val checklist = feature.metadata?.let { SupplementChecklist.project(due, events, it, now) }
    val completed = checklist?.takenEvents?.size ?: 0
    val preview = checklist?.orderedDue.orEmpty().take(3)
    // Everything due today is taken and nothing is still being saved.
    val allCompleted = todayComplete && due.isNotEmpty() && completed == due.size &&
        due.none { feature.pendingIds.contains(it.id) }

    BabyLogCard(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 86.dp)
            .testTag("supplement-home-card"),
        onClick = onOpen,
        padding = PaddingValues(12.dp),
        surface = BabyLogTheme.colors.panelSurface,
        borderColor = BabyLogTheme.colors.homeCardOutline,
        borderWidth = 1.dp,
    ) {
        CategoryKicker("补剂 & 药品", CareCategory.MEDICATION) {
            Text(
                text = "今日提醒",
                color = BabyLogTheme.colors.secondaryText,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        when {
            // A stale day is checked first, so neither a completion state nor toggles are shown
            // for data from another date.
            !todayComplete ->
                Text("今日清单待更新", style = MaterialTheme.typography.bodySmall)
            allCompleted -> {
                Text(
                    "✓ 补剂已完成",
                    color = BabyLogTheme.colors.tone(CareCategory.GROWTH).strong,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    due.joinToString("、") { it.name },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Shows at most three rows. A row can toggle only with write access, on a complete
            // day, while not being saved, and, if already taken, only when its event may be
            // deleted.
            due.isNotEmpty() -> preview.forEach { plan ->
                val event = checklist?.takenEvents?.get(plan.id)
                val canToggle = shared.canWrite && todayComplete &&
                    !feature.pendingIds.contains(plan.id) &&
                    (event == null || model.freeSupplements.canDelete(event))
                SupplementChecklistRow(plan, event, canToggle, { model.freeSupplements.toggle(plan) }, true)
            }
            // Reached when nothing is due but events were logged today; an event with no name adds
            // an empty entry to the list.
            events.isNotEmpty() -> {
                Text("今日已记录", style = MaterialTheme.typography.titleSmall)
                Text(
                    events.joinToString("、") { it.data.text("name").orEmpty() },
                    Modifier.testTag("supplement-home-other"),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            else ->
                Text("今天没有计划内的剂量", style = MaterialTheme.typography.bodySmall)
        }
        // The button only appears while something due today is still open.
        if (!allCompleted && due.isNotEmpty()) {
            TextButton(
                onOpen,
                Modifier
                    .heightIn(min = 48.dp)
                    .testTag("supplement-open-today"),
            ) {
                // With 3 plans due and 1 taken the label is "查看完成"; with none taken it is "全部标记".
                Text(
                    when {
                        due.isEmpty() -> "查看补剂"
                        completed >= due.size -> "添加额外记录"
                        completed > 0 -> "查看完成"
                        else -> "全部标记"
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The feature error appears last in the card, below whichever branch was shown.
        feature.error?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
