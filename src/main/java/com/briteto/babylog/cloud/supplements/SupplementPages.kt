package com.briteto.babylog.cloud.supplements

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.reminders.RemindersState
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.CapsuleSelector
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.EmptyState
import com.briteto.babylog.ui.SectionHeader
import com.briteto.babylog.ui.SettingsGroup
import com.briteto.babylog.ui.SettingsRow

/** Daily plans ("today" and "plans" show the same page) or one-off medication ("temporary"). */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun SupplementModeToggle(tab: String, onTemporary: () -> Unit, onSelect: (String) -> Unit) {
    CapsuleSelector(
        options = listOf("日常补剂", "临时用药"),
        selectedIndex = if (tab == "temporary") 1 else 0,
        onSelect = { onSelect(if (it == 1) "temporary" else "today") },
        testTags = listOf("supplement-mode-daily", "supplement-mode-temporary"),
    )
}

/** A loading spinner, or a message with an optional action. */
@Composable
internal fun AdaptiveStatePanel(
    loading: Boolean,
    title: String?,
    message: String?,
    actionLabel: String?,
    modifier: Modifier = Modifier,
    onAction: () -> Unit,
) {
    Column(modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (loading) CircularProgressIndicator()
        title?.let { Text(it, style = MaterialTheme.typography.titleMedium) }
        message?.let { Text(it, color = BabyLogTheme.colors.secondaryText, style = MaterialTheme.typography.bodySmall) }
        actionLabel?.let { TextButton(onAction) { Text(it) } }
    }
}

@Composable
internal fun EmptyPage(title: String) = EmptyState(title, category = CareCategory.MEDICATION)

/** One-off medication is recorded as its own entry, apart from the daily plans and their reminders. */
@Composable
internal fun SupplementTemporaryPage(reminders: RemindersState, onTemporary: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("临时用药单独记录一次，不加入每日清单，也不设置提醒。", style = MaterialTheme.typography.bodyMedium)
        reminders.message?.let { Text(it, color = BabyLogTheme.colors.secondaryText, style = MaterialTheme.typography.bodySmall) }
        OutlinedButton(onTemporary, Modifier.fillMaxWidth().testTag("supplement-temporary-record")) { Text("记录一次临时用药") }
    }
}

/** Today's checklist over the due plans, the other entries of today, then the plans themselves. */
@Composable
internal fun SupplementPlansContent(
    today: SupplementChecklist,
    metadata: SupplementMetadata?,
    permissionGranted: Boolean,
    pendingEventIds: Set<String>,
    canWrite: Boolean,
    busy: Boolean,
    canDeleteEvent: (CloudEvent) -> Boolean,
    onToggle: (SupplementPlan) -> Unit,
    onRetry: () -> Unit,
    onRequestPermission: () -> Unit,
    onEditPlan: () -> Unit,
    onPlanSelected: (SupplementPlan) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionHeader("今天的安排")
        if (today.orderedDue.isEmpty()) Text("今天没有计划内的剂量", style = MaterialTheme.typography.bodySmall)
        today.orderedDue.forEach { plan ->
            val event = today.takenEvents[plan.id]
            // A taken dose can be unticked only if its event may be deleted; a pending plan waits.
            val enabled = canWrite && !busy && plan.id !in pendingEventIds && (event == null || canDeleteEvent(event))
            SupplementChecklistRow(plan, event, enabled, { onToggle(plan) })
        }
        if (today.otherEvents.isNotEmpty()) {
            Text("今日其他记录：" + today.otherEvents.joinToString("、") { it.data.text("name").orEmpty() }, style = MaterialTheme.typography.bodySmall)
        }
        SettingsGroup(title = "日常计划") {
            metadata?.current.orEmpty().forEach { plan ->
                SettingsRow(plan.name, Modifier.testTag("supplement-plan-${plan.id}"), onClick = { onPlanSelected(plan) }, subtitle = plan.doseLabel)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (metadata?.canManage == true) OutlinedButton(onEditPlan, Modifier.testTag("supplement-plan-add"), enabled = !busy) { Text("添加日常计划") }
            if (metadata == null) TextButton(onRetry) { Text("重试") }
            if (!permissionGranted) TextButton(onRequestPermission) { Text("允许通知") }
        }
    }
}
