/*
 * Renders two audit views with Compose: a paged family activity screen and a revision card for a
 * single event. FamilyActivityScreen draws a prepared ActivityUiState, sorting its rows into cards
 * by ActivityGroup, and passes refresh and paging back to the caller through callbacks, showing
 * nothing from the state unless allowed is true. EventRevisionSection draws a RevisionUiState only
 * when its ids match the given event, and falls back to fields from the event's raw payload when
 * there are no revisions. Both format times through auditTime.
 */
package com.briteto.babylog.cloud.audit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.ui.BabyLogCard
import com.briteto.babylog.ui.BabyLogSpacing
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.BannerTone
import com.briteto.babylog.ui.ParentDateText
import com.briteto.babylog.ui.PageRefreshMenu
import com.briteto.babylog.ui.RefreshableBox
import com.briteto.babylog.ui.SectionHeader
import com.briteto.babylog.ui.StatusBanner
import com.briteto.babylog.ui.SubpageScaffold

import java.time.Instant

/**
 * Both views format timestamps here, so activity and revision times share the same date-time text.
 */
private fun auditTime(value: Instant): String =
    ParentDateText.dateTime(value)

@Composable
internal fun FamilyActivityScreen(
    state: ActivityUiState,
    allowed: Boolean,
    actorName: (String) -> String,
    onRefresh: () -> Unit,
    onOlder: () -> Unit,
    onNewer: () -> Unit,
    onBack: () -> Unit,
) {
    // The top-bar refresh is disabled while loading or when not allowed, so a second refresh
    // cannot start mid-load.
    SubpageScaffold("家庭活动记录", onBack, scrollable = false, actions = {
        PageRefreshMenu("家庭活动", onRefresh, "family-activity-refresh", allowed && !state.loading)
    }) {
        // Pull-to-refresh still shows the loading indicator but ignores the gesture when not
        // allowed.
        RefreshableBox(
            state.loading,
            { if (allowed) onRefresh() },
            modifier = Modifier.fillMaxSize(),
        ) {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(BabyLogSpacing.page)
                    .testTag("family-activity"),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // When not allowed, nothing from state is shown, including errors, rows and paging
                // buttons.
                if (!allowed) {
                    StatusBanner("仅宝宝所有者或管理员可查看家庭活动记录。")
                } else {
                    if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                    state.error?.let {
                        StatusBanner(it, tone = BannerTone.ERROR, actionLabel = "重试", onAction = onRefresh, actionEnabled = !state.loading)
                    }
                    // The empty message needs all three conditions, so it does not appear during a
                    // load or next to an error.
                    if (!state.loading && state.rows.isEmpty() && state.error == null) {
                        Text("暂无家庭活动。邀请、成员管理、数据导出和删除操作会在这里留存。")
                    }
                    // Cards follow the declaration order of ActivityGroup, not the order of rows.
                    // Groups with no rows are skipped. Within a card, rows keep their order from
                    // state.rows because filter preserves order.
                    ActivityGroup.entries.forEach { group ->
                        val rows = state.rows.filter { it.group == group }
                        if (rows.isNotEmpty()) {
                            BabyLogCard {
                                SectionHeader(
                                    group.title,
                                    subtitle = group.detail,
                                )
                                rows.forEach { activity ->
                                    Text(activity.message(actorName(activity.actorId)))
                                    Text(
                                        auditTime(activity.createdAt),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = BabyLogTheme.colors.secondaryText,
                                    )
                                }
                            }
                        }
                    }
                    Text("普通记录的修改历史可在对应记录详情查看。", style = MaterialTheme.typography.bodySmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // The newer and older buttons are enabled only when the state reports that
                        // such a page exists and no load is running, which keeps page requests
                        // from overlapping.
                        OutlinedButton(onClick = onNewer, modifier = Modifier.testTag("activity-newer"), enabled = state.hasNewer && !state.loading) {
                            Text("返回最新")
                        }
                        OutlinedButton(onClick = onOlder, modifier = Modifier.testTag("activity-older"), enabled = state.hasOlder && !state.loading) {
                            Text("加载更早")
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun EventRevisionSection(
    event: CloudEvent,
    state: RevisionUiState,
    actorName: (String) -> String,
    onRetry: () -> Unit,
) {
    // The revision state is only shown when it was loaded for this event.
    val isOwnedState = state.babyId == event.babyId && state.eventId == event.id
    BabyLogCard(modifier = Modifier.testTag("event-revisions")) {
        SectionHeader("修改历史", subtitle = "最近5次变更")
        // A state loaded for a different baby or event shows progress instead of its rows, so
        // stale revisions never appear under this event. return@BabyLogCard ends only the card's
        // content, not the caller.
        if (!isOwnedState || state.loading) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
            return@BabyLogCard
        }
        // An error replaces the revision list entirely. Loading has already returned above, so the
        // retry action does not need its own loading check.
        state.error?.let {
            StatusBanner(it, tone = BannerTone.ERROR, actionLabel = "重试", onAction = onRetry)
            return@BabyLogCard
        }
        // With no revisions, each fallback line appears only if its raw key is present. Otherwise
        // the first five rows are shown, matching the subtitle.
        if (state.rows.isEmpty()) {
            event.raw.text("recorded_by_user_id")?.let {
                Text("创建者：${actorName(it)}")
            }
            // runCatching turns an unparsable created_at into null, so the line is hidden instead
            // of throwing during composition.
            event.raw.text("created_at")
                ?.let { runCatching { parseCloudInstant(it) }.getOrNull() }
                ?.let { Text(auditTime(it), style = MaterialTheme.typography.bodySmall) }
            event.raw.text("updated_by_user_id")?.let {
                // The actor comes from the raw payload, but the time comes from the event's
                // updatedAt field.
                Text("最后修改：${actorName(it)} · ${auditTime(event.updatedAt)}")
            }
            Text("暂无更早的修改历史。", style = MaterialTheme.typography.bodySmall)
        } else state.rows.take(5).forEach { revision ->
            Text("${actorName(revision.actorId)} ${revision.actionLabel}")
            Text(auditTime(revision.changedAt), style = MaterialTheme.typography.bodySmall, color = BabyLogTheme.colors.secondaryText)
            // Null or blank summaries add no line under the revision.
            revision.summary?.takeIf { it.isNotBlank() }?.let {
                Text(it, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
