package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.ui.BabyLogCard
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.ParentDateText
import com.briteto.babylog.ui.StatusPill
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Renders one timeline group. Sleep groups get a sleep card that holds their nested groups. Other
 * groups with several events get a session card listing each event. A single event gets a plain
 * card. Only the sleep branch renders group.nested.
 */
@Composable
private fun TogetherScopedGroupCard(
    babyId: String,
    babyName: String,
    group: TimelineGroup,
    selectedDay: LocalDate,
    zone: ZoneId,
    canEditEvent: (CloudEvent) -> Boolean,
    canCopyEvent: (CloudEvent) -> Boolean,
    onEdit: (CloudEvent) -> Unit,
    onDelete: (CloudEvent) -> Unit,
    onCopy: (CloudEvent) -> Unit,
    onViewReadOnly: (CloudEvent) -> Unit,
    isNested: Boolean = false,
    isRoot: Boolean = true,
) {
    // The first event's type picks the layout for the whole group. Its timestamp also labels
    // session cards.
    val event = group.first

    if (event.type == "sleep") {
        val tone = BabyLogTheme.colors.tone(CareCategory.SLEEP)
        TogetherScopedEventCard(
            babyId = babyId,
            babyName = babyName,
            event = event,
            selectedDay = selectedDay,
            zone = zone,
            canEdit = canEditEvent(event),
            canCopy = canCopyEvent(event),
            onEdit = { onEdit(event) },
            onDelete = { onDelete(event) },
            onCopy = { onCopy(event) },
            onViewReadOnly = { onViewReadOnly(event) },
            isNested = isNested,
            showLine = isRoot && !isNested,
            titleOverride = {
                val sleepStart = text(event.data, "sleep_start")?.let { parseCloudInstant(it) } ?: event.timestamp
                val sleepEnd = text(event.data, "sleep_end")?.let { parseCloudInstant(it) }
                val actualDuration = (event.data["actual_duration_min"] as? JsonPrimitive)?.intOrNull
                    ?: sleepEnd?.let { Duration.between(sleepStart, it).toMinutes().toInt() }
                val isPrevDay = sleepStart.atZone(zone).toLocalDate().isBefore(selectedDay)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(CareCategory.SLEEP.icon, null, modifier = Modifier.size(16.dp), tint = tone.strong)
                    // No end time means the sleep is still running, so the title shows no
                    // duration.
                    val title = if (sleepEnd == null) "开始睡觉" else "睡了 ${(actualDuration ?: 0).durationText()}"
                    Text(title, style = MaterialTheme.typography.titleSmall, color = tone.strong, modifier = Modifier.weight(1f))
                    if (isPrevDay) {
                        StatusPill("← 昨日", null, tone.strong, BabyLogTheme.colors.cardSurface)
                    }
                }
                Box(Modifier.fillMaxWidth().padding(vertical = 8.dp).height(4.dp).background(tone.tint, CircleShape))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        ParentDateText.time(sleepStart, zone),
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // The end column shows a placeholder while sleepEnd is null.
                    Text(
                        sleepEnd?.let { ParentDateText.time(it, zone) } ?: "进行中",
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            },
        ) {
            // Recursive calls always pass isNested = true and isRoot = false, so nested cards draw
            // no spine line and no time spine.
            group.nested.forEach { nestedGroup ->
                TogetherScopedGroupCard(
                    babyId = babyId,
                    babyName = babyName,
                    group = nestedGroup,
                    selectedDay = selectedDay,
                    zone = zone,
                    canEditEvent = canEditEvent,
                    canCopyEvent = canCopyEvent,
                    onEdit = onEdit,
                    onDelete = onDelete,
                    onCopy = onCopy,
                    onViewReadOnly = onViewReadOnly,
                    isNested = true,
                    isRoot = false
                )
            }
        }
    } else {
        // A session card is used only for two or more events. One event falls through to the plain
        // card.
        if (group.events.size > 1) {
            val colors = BabyLogTheme.colors
            val tone = colors.tone(CareCategory.FEED)
            val density = LocalDensity.current
            val fontScale = density.fontScale
            // Large font scales show the time above the card instead of the side spine
            val useCompactSpine = fontScale >= 1.3f
            
            // The intrinsic minimum height gives the spine and the content column one shared
            // height.
            Row(
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Time spine
                if (!isNested && !useCompactSpine) {
                    TogetherTimeSpine(text = ParentDateText.time(event.timestamp, zone), tint = tone.tint)
                }
                // Content column fills the remaining space
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    if (!isNested && useCompactSpine) {
                        Text(
                            ParentDateText.time(event.timestamp, zone),
                            style = MaterialTheme.typography.labelMedium,
                            color = colors.secondaryText,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(start = 4.dp, top = 8.dp)
                        )
                    }
                    // The test tag uses the first event's id, so it is stable for the whole
                    // session.
                    BabyLogCard(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).testTag("timeline-session-${event.id}"),
                        containerColor = tone.tint,
                        contentPadding = PaddingValues(10.dp),
                        color = tone.soft,
                    ) {
                        // The recursion never passes isRoot and isNested both true. This top bar
                        // appears only when an outside caller sets both.
                        if (isRoot && isNested) {
                            Box(modifier = Modifier
                                .align(Alignment.CenterHorizontally)
                                .padding(bottom = 4.dp)
                                .width(24.dp).height(3.dp)
                                .background(colors.warning, CircleShape)
                            )
                        }
                        
                        // A blank baby name falls back to a default label. The count is the number
                        // of events in the group.
                        Text(
                            text = "${babyName.ifBlank { "宝宝" }} · ${labelForType(group.first.type)} · ${group.events.size} 次",
                            style = MaterialTheme.typography.labelLarge,
                            color = colors.strokeEmphasized,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp)
                        )
                        
                        // The lambda's event shadows the group's first event, so each line's
                        // callbacks act on that line's own event.
                        group.events.forEachIndexed { index, event ->
                            // Index counted from the end of the list
                            val reversedIndex = group.events.size - 1 - index
                            // The index counts from the end, so with 3 events the first line gets
                            // 2 and the last gets 0.
                            TogetherEventLineItem(
                                event = event,
                                zone = zone,
                                index = reversedIndex,
                                total = group.events.size,
                                canEdit = canEditEvent(event),
                                canCopy = canCopyEvent(event),
                                onEdit = { onEdit(event) },
                                onCopy = { onCopy(event) },
                                onViewReadOnly = { onViewReadOnly(event) }
                            )
                        }
                        
                        // Only a top-level group gets the closing bar at the bottom of the card.
                        if (isRoot && !isNested) {
                            Box(modifier = Modifier
                                .align(Alignment.CenterHorizontally)
                                .padding(bottom = 8.dp)
                                .width(24.dp).height(3.dp)
                                .background(colors.warning, CircleShape)
                            )
                        }
                    }
                }
            }
        } else {
            // Permissions are checked once here for the single event before the card is built.
            val canEdit = canEditEvent(event)
            val canCopy = canCopyEvent(event)
            TogetherScopedEventCard(
                babyId = babyId,
                babyName = babyName,
                event = event,
                selectedDay = selectedDay,
                zone = zone,
                canEdit = canEdit,
                canCopy = canCopy,
                onEdit = { onEdit(event) },
                onDelete = { onDelete(event) },
                onCopy = { onCopy(event) },
                onViewReadOnly = { onViewReadOnly(event) },
                isNested = isNested,
                showLine = isRoot && !isNested
            )
        }
    }
}
