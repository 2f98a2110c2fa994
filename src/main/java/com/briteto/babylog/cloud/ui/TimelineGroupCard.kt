/*
 * Renders one grouped timeline entry for a day, choosing by its first event between a sleep card,
 * a multi-session feeding card and a plain record card. Each record card is wired to edit, delete,
 * copy and review callbacks, and its status label comes from pending offline operations. Nested
 * groups are rendered by calling TimelineGroupCard again with the connector hidden, so a child
 * draws inside its parent's card. Whether a record can be reviewed, and how an edit or delete is
 * opened, go through the two CloudViewModel extensions below, which read the same CloudState.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.offline.OfflineOperationState
import com.briteto.babylog.ui.BabyLogCard
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.ParentDateText

import java.time.LocalDate

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

@Composable
internal fun TimelineGroupCard(
    group: TimelineGroup,
    state: com.briteto.babylog.cloud.model.CloudState,
    model: CloudViewModel,
    actions: RecordActions,
    day: LocalDate,
    hideConnector: Boolean = false
) {
    // The group's first event picks the layout and supplies the connector's time and colour.
    val event = group.first
    // Shared builder for a single record card; the Boolean hides its connector, so session rows
    // inside a feeding card pass true.
    val recordCard: @Composable (CloudEvent, Boolean) -> Unit = { recordEvent, connectorHidden ->
        val editable = model.canReviewTimelineEvent(recordEvent, state)
        val edit = remember(model, recordEvent, actions) {
            { model.openTimelineEvent(recordEvent, actions.edit) }
        }
        val delete = remember(model, recordEvent, actions) {
            { model.openTimelineEvent(recordEvent, actions.delete) }
        }
        val copy = if (state.canWrite && recordEvent.editable) {
            // Copy is offered only when the account can write and the event is editable; otherwise
            // null is passed, so the card gets no copy action.
            remember(actions, recordEvent, day) { { actions.copyOnDay(recordEvent, day) } }
        } else null
        val openReview = remember(actions, recordEvent) { { actions.review(recordEvent) } }
        CloudRecordCard(
            recordEvent,
            editable,
            edit,
            delete,
            copy,
            openReview,
            statusLabel = timelineStatusLabel(recordEvent, state),
            hideConnector = connectorHidden
        )
    }
    // Sleep groups always get the sleep layout, even when they hold nested groups, and nested
    // groups are drawn beneath it.
    if (event.type == "sleep") {
        val tone = BabyLogTheme.colors.tone(CareCategory.SLEEP)
        val editable = model.canReviewTimelineEvent(event, state)
        // Callbacks are remembered against the model, event and actions so recomposition keeps the
        // same lambda instances until one of these changes.
        val edit = remember(model, event, actions) {
            { model.openTimelineEvent(event, actions.edit) }
        }
        val delete = remember(model, event, actions) {
            { model.openTimelineEvent(event, actions.delete) }
        }
        val copy = if (state.canWrite && event.editable) {
            remember(actions, event, day) { { actions.copyOnDay(event, day) } }
        } else null
        val openReview = remember(actions, event) { { actions.review(event) } }
        CloudRecordCard(
            record = event,
            editable = editable,
            onEdit = edit,
            onDelete = delete,
            onCopy = copy,
            onReview = openReview,
            statusLabel = timelineStatusLabel(event, state),
            hideConnector = hideConnector,
            content = {
                val start = event.data.text("sleep_start")?.let(::parseCloudInstant) ?: event.timestamp
                val end = event.data.text("sleep_end")?.let(::parseCloudInstant)
                val minutes = (event.data["actual_duration_min"] as? JsonPrimitive)?.intOrNull
                    ?: end?.let { java.time.Duration.between(start, it).toMinutes().toInt() }
                val title = if (end == null) "开始睡觉" else "睡了 ${durationText(minutes ?: 0)}"
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(CareCategory.SLEEP.icon, null, Modifier.size(16.dp), tint = tone.strong)
                    Text(title, color = tone.strong, style = MaterialTheme.typography.titleSmall)
                }
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp)
                        .height(4.dp)
                        .background(tone.tint, CircleShape)
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text(ParentDateText.time(start), style = MaterialTheme.typography.labelSmall)
                    // An open sleep shows the in-progress label in place of an end time.
                    Text(end?.let(ParentDateText::time) ?: "进行中", style = MaterialTheme.typography.labelSmall)
                }
            },
            nestedContent = {
                group.nested.forEach { nested ->
                    TimelineGroupCard(nested, state, model, actions, day, hideConnector = true)
                }
            }
        )
    } else if (group.events.size > 1) {
        // IntrinsicSize.Min gives the row the card's height, so the connector column can use
        // fillMaxHeight and its line reaches the bottom of the card.
        Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
            if (!hideConnector) {
                // The connector column shows the first event's time, a dot in its care colour,
                // then a hairline that takes the remaining height through weight.
                Column(Modifier.width(52.dp).fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        ParentDateText.time(event.timestamp),
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.padding(top = 16.dp)
                    )
                    Box(
                        Modifier
                            .padding(vertical = 4.dp)
                            .size(7.dp)
                            .background(BabyLogTheme.colors.tone(event.careCategory()).tint, CircleShape)
                    )
                    Box(
                        Modifier
                            .weight(1f)
                            .width(1.dp)
                            .background(BabyLogTheme.colors.hairline)
                    )
                }
            }
            // The test tag carries the first event's id, giving each session card a stable handle.
            BabyLogCard(
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 4.dp)
                    .testTag("timeline-session-${event.id}"),
                borderColor = BabyLogTheme.colors.tone(CareCategory.FEED).tint,
                padding = PaddingValues(10.dp),
                surface = BabyLogTheme.colors.tone(CareCategory.FEED).soft
            ) {
                // The header shows the number of sessions in the group.
                Text("喂养 · ${group.events.size} 段", style = MaterialTheme.typography.titleSmall)
                // Values that are missing or not integers are dropped before summing, so a session
                // without an amount or duration is simply not counted.
                val amounts = group.events.mapNotNull { (it.data["amount_ml"] as? JsonPrimitive)?.intOrNull }
                val durations = group.events.mapNotNull { (it.data["duration_min"] as? JsonPrimitive)?.intOrNull }
                // listOfNotNull drops a total when no session had that field, so with amounts 60
                // and 90 and no durations the line reads the time range, then 150 mL.
                Text(
                    listOfNotNull(
                        "${ParentDateText.time(event.timestamp)} – ${ParentDateText.time(group.events.last().timestamp)}",
                        amounts.takeIf { it.isNotEmpty() }?.sum()?.let { "$it mL" },
                        durations.takeIf { it.isNotEmpty() }?.sum()?.let { "亲喂 $it 分钟" }
                    ).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(6.dp))
                // Each session is drawn below a divider as a full record card with its connector
                // hidden.
                group.events.forEach { session ->
                    HorizontalDivider(thickness = 0.75.dp, color = BabyLogTheme.colors.hairline)
                    recordCard(session, true)
                }
                group.nested.forEach { nested ->
                    TimelineGroupCard(nested, state, model, actions, day, hideConnector = true)
                }
            }
        }
    } else {
        recordCard(event, hideConnector)
    }
}

/**
 * Review needs every check: mutation enabled, write access, no pending verification, an editable
 * event belonging to the selected baby, and either an owner or admin role or the current user as
 * the event's recorder. An event with pending offline operations stays reviewable only while the
 * repository still reports it as editable.
 */
internal fun CloudViewModel.canReviewTimelineEvent(
    event: CloudEvent,
    state: com.briteto.babylog.cloud.model.CloudState
): Boolean = mutationEnabled(state) &&
    state.canWrite &&
    !state.requiresVerification &&
    event.editable &&
    event.babyId == state.selectedBabyId &&
    (state.role in setOf("owner", "admin") || event.raw.text("recorded_by_user_id") == repository.gateway.identity()?.userId) &&
    (state.pendingOperations.none { it.eventId == event.id } || repository.canEdit(event))

/**
 * Hands the event straight to the given action when the repository can edit it; otherwise
 * reviewGrowthEvent receives the event together with the same action.
 */
internal fun CloudViewModel.openTimelineEvent(
    event: CloudEvent,
    ready: (CloudEvent) -> Unit
) {
    if (repository.canEdit(event)) ready(event) else reviewGrowthEvent(event, ready)
}

/**
 * Only the last pending operation for the event decides the label, and null means no operation is
 * pending. Because the when is an expression over the enum, it covers all four states: queued and
 * unknown map to one label, conflict and rejected to the other.
 */
internal fun timelineStatusLabel(
    event: CloudEvent,
    state: com.briteto.babylog.cloud.model.CloudState
): String? = state.pendingOperations
    .lastOrNull { operation -> operation.eventId == event.id }
    ?.state
    ?.let {
        when (it) {
            OfflineOperationState.QUEUED, OfflineOperationState.UNKNOWN -> "待同步"
            OfflineOperationState.CONFLICT, OfflineOperationState.REJECTED -> "待核对"
        }
    }
