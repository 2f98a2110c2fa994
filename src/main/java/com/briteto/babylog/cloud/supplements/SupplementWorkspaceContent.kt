/*
 * Renders the supplements workspace as one scrollable column that switches between a today panel
 * and a plans panel, based on the string held in section. The caller owns all state and passes it
 * in as Compose state holders. This composable reads feature, shared, reminderState and now, and
 * writes section, adding, editingId, reminderBusy and reminderError. Recording actions go straight
 * to FreeSupplementsController. Reminder toggles are saved in coroutineScope through
 * SupplementReminderSaveAction, which gets model, the busy and error holders and reminderRevision.
 */
package com.briteto.babylog.cloud.supplements

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.cloud.ui.CloudViewModel
import com.briteto.babylog.reminders.RemindersState
import com.briteto.babylog.ui.BabyLogSpacing
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.BannerTone
import com.briteto.babylog.ui.CapsuleSelector
import com.briteto.babylog.ui.StatusBanner

import java.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Declared on BoxScope, so it can only be called inside a Box; the column fills that box.
 */
@Composable
internal fun BoxScope.SupplementWorkspaceContent(
    section: MutableState<String>,
    controller: FreeSupplementsController,
    refresh: () -> Unit,
    onTemporary: () -> Unit,
    adding: MutableState<Boolean>,
    editingId: MutableState<String?>,
    feature: State<SupplementsUiState>,
    reminderBusy: MutableState<Boolean>,
    reminderError: MutableState<String?>,
    reminderState: State<RemindersState>,
    requestPermission: () -> Unit,
    coroutineScope: CoroutineScope,
    model: CloudViewModel,
    reminderRevision: MutableIntState,
    shared: State<CloudState>,
    now: MutableState<Instant>,
) {
    // Both sections share the one scroll state remembered here, because the Column and this call
    // stay in the same place whichever panel is shown.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(BabyLogSpacing.page), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Compared with true so that a null metadata hides the warning instead of failing.
        if (feature.value.metadata?.hasClockSkew == true) {
            StatusBanner(
                message = "手机时间与实际时间相差较大，部分记录可能无法保存。请在系统设置中开启自动设置时间。",
                modifier = Modifier.testTag("supplement-clock-skew"),
                tone = BannerTone.WARNING,
            )
        }
        // Only the exact value "today" selects index 0; any other section value, including an
        // unexpected one, highlights and shows the plans side.
        CapsuleSelector(
            options = listOf("今日清单", "日常计划"),
            selectedIndex = if (section.value == "today") 0 else 1,
            onSelect = { index -> section.value = if (index == 0) "today" else "plans" },
            testTags = listOf("choice-today", "choice-plans"),
        )
        // The reminder error sits above both panels, so it stays visible after switching sections
        // until the next accepted toggle resets it to null.
        reminderError.value?.let { error -> StatusBanner(message = error, tone = BannerTone.ERROR) }
        if (section.value == "today") {
            // Loading covers both the initial load and a running action. Undo is offered only
            // while an undo exists and nothing is busy, otherwise null is passed. The toggle's
            // second argument is ignored.
            SupplementTodayPanel(
                metadata = feature.value.metadata,
                todayEvents = controller.visibleToday(),
                todayComplete = feature.value.todayComplete,
                loading = feature.value.loading || feature.value.busy,
                error = feature.value.error,
                canRecord = shared.value.canWrite,
                canDelete = controller::canDelete,
                pendingIds = feature.value.pendingIds,
                onRefresh = refresh,
                onToggle = { plan, _ -> controller.toggle(plan) },
                onTemporary = onTemporary,
                onManage = { section.value = "plans" },
                onUndo = if (feature.value.undo != null && !feature.value.busy) controller::undo else null,
                now = now.value,
            )
        } else {
            // Loading also includes reminderBusy, so the plans list shows progress during a
            // reminder save. A reminder toggle does nothing unless scope and metadata are present,
            // metadata allows managing, and no save is in flight. reminderBusy is set before the
            // launch, so a quick second tap hits that guard. The next reminder is the plan's
            // current one with only enabled replaced. When enabling without permission, the
            // permission request fires but the save is launched at once, without waiting for the
            // user's answer.
            SupplementPlansPanel(
                metadata = feature.value.metadata,
                loading = feature.value.loading || feature.value.busy || reminderBusy.value,
                error = feature.value.error,
                // Recreated when the scope or reminder revision changes so the panel re-reads reminder settings.
                reminder = remember(feature.value.scope, reminderRevision.intValue) {
                    { plan: SupplementPlan -> controller.reminder(plan) }
                },
                onRefresh = refresh,
                onCreate = { controller.clearError(); adding.value = true },
                onEdit = { controller.clearError(); editingId.value = it.id },
                onEnd = controller::end,
                onReminder = { plan, enabled ->
                    val scope = feature.value.scope ?: return@SupplementPlansPanel
                    val metadata = feature.value.metadata ?: return@SupplementPlansPanel
                    if (!metadata.canManage) return@SupplementPlansPanel
                    if (reminderBusy.value) return@SupplementPlansPanel
                    val next = controller.reminder(plan).copy(enabled = enabled)
                    reminderBusy.value = true
                    reminderError.value = null
                    if (enabled && !reminderState.value.permissionGranted) requestPermission()
                    coroutineScope.launch {
                        // The save bumps the revision, which changes the `remember` key above, so
                        // the plans panel gets a new `reminder` lambda and re-reads the saved
                        // reminder. It clears reminderBusy when done, so another toggle is
                        // accepted only once the save has finished.
                        SupplementReminderSaveAction(model, scope, plan, next, controller, reminderRevision, reminderError, reminderBusy).save()
                    }
                },
                reminderPermissionGranted = reminderState.value.permissionGranted,
            )
        }
        // This footer note is always shown at the bottom, whichever section is selected.
        Text("仅记录已确认的信息，用量与使用安排请以专业人员建议为准。", style = MaterialTheme.typography.bodySmall, color = BabyLogTheme.colors.secondaryText)
    }
}
