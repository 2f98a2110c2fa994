package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.ParentDateText
import com.briteto.babylog.ui.StatusPill
import java.time.ZoneId

// One event row of the combined timeline: title line, summary, note and the edit, copy and delete menu.
@Composable
private fun TogetherCombinedMemberRow(
    recordName: String,
    event: CloudEvent,
    category: CareCategory,
    zoneId: ZoneId,
    canEdit: Boolean,
    canCopy: Boolean,
    stacked: Boolean,
    groupTag: String? = null,
    showSpacer: Boolean = false,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onCopy: () -> Unit,
    onOpen: () -> Unit,
) {
    val colors = BabyLogTheme.colors
    val tone = colors.tone(category)
    // A non-null status makes a pill appear, so it shows only on rows that cannot be edited.
    val status = if (!canEdit) "仅查看" else null
    // Keyed on the event id, so a row reused for a different event starts with its menu closed
    // instead of inheriting the open state.
    val openMenu = remember(event.id) { mutableStateOf(false) }
    val editDescription = if (canEdit) "编辑$recordName记录" else "查看$recordName记录"
    // Delete also needs canEdit, so the menu has at least one item exactly when edit or copy is
    // allowed. Long press is offered only then.
    val hasMenu = canEdit || canCopy
    // These screen-reader actions use the same conditions and order as the dropdown items, so
    // every menu action is reachable without a long press. Each lambda returns true to report the
    // action as handled.
    val rowActions = buildList {
        if (canEdit) add(CustomAccessibilityAction("编辑") { onEdit(); true })
        if (canCopy) add(CustomAccessibilityAction("复制到新记录") { onCopy(); true })
        if (canEdit) add(CustomAccessibilityAction("删除") { onDelete(); true })
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("cloud-event-${event.id}")
    ) {
        // A tap edits when editing is allowed and opens the event otherwise. The click label
        // reports which of the two it does.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .then(if (canEdit) Modifier.testTag("cloud-edit-${event.id}") else Modifier)
                .combinedClickable(
                    onClickLabel = editDescription,
                    role = Role.Button,
                    onLongClickLabel = if (hasMenu) "更多操作" else null,
                    onLongClick = if (hasMenu) { { openMenu.value = true } } else null,
                    onClick = if (canEdit) onEdit else onOpen,
                )
                .semantics { customActions = rowActions }
                .padding(vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The stacked layout gives the name the spare width and puts the summary on its own
            // line. Otherwise the name is capped at 96dp and the summary takes the remaining
            // width.
            if (stacked) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The icon is decorative, because the row's click label already names the
                    // record.
                    Icon(category.icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = tone.strong)
                    Text(
                        recordName,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = colors.brandAccent,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        ParentDateText.time(event.timestamp, zoneId),
                        style = MaterialTheme.typography.labelSmall,
                        color = colors.secondaryText,
                    )
                    status?.let { StatusPill(it, modifier = Modifier.testTag("timeline-status-${event.id}")) }
                    when {
                        // The group icon and the spacer share the same 16dp size, so time columns
                        // line up between grouped and ungrouped rows. groupTag is also the icon's
                        // test tag.
                        groupTag != null -> Icon(Icons.Rounded.Group, contentDescription = null, modifier = Modifier.size(16.dp).testTag(groupTag), tint = tone.strong)
                        showSpacer -> Spacer(Modifier.size(16.dp))
                    }
                }
                Text(
                    text = compactTimelineSummary(event),
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(category.icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = tone.strong)
                    Text(
                        recordName,
                        modifier = Modifier.widthIn(max = 96.dp),
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = colors.brandAccent,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        compactTimelineSummary(event),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        ParentDateText.time(event.timestamp, zoneId),
                        style = MaterialTheme.typography.labelSmall,
                        color = colors.secondaryText,
                    )
                    status?.let { StatusPill(it, modifier = Modifier.testTag("timeline-status-${event.id}")) }
                    when {
                        groupTag != null -> Icon(Icons.Rounded.Group, contentDescription = null, modifier = Modifier.size(16.dp).testTag(groupTag), tint = tone.strong)
                        showSpacer -> Spacer(Modifier.size(16.dp))
                    }
                }
            }
            // Null and blank notes add no line, so the row does not grow by an empty line.
            event.notes?.takeIf { it.isNotBlank() }?.let { note ->
                Text(
                    note,
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.secondaryText,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // Placing the menu inside the Box anchors it to this row. Every item closes the menu
        // before running its callback.
        androidx.compose.material3.DropdownMenu(
            expanded = openMenu.value,
            onDismissRequest = { openMenu.value = false },
        ) {
            if (canEdit) androidx.compose.material3.DropdownMenuItem(text = { Text("编辑") }, onClick = { openMenu.value = false; onEdit() })
            if (canCopy) androidx.compose.material3.DropdownMenuItem(text = { Text("复制到新记录") }, modifier = Modifier.testTag("cloud-copy-${event.id}"), onClick = { openMenu.value = false; onCopy() })
            if (canEdit) androidx.compose.material3.DropdownMenuItem(text = { Text("删除", color = colors.danger) }, modifier = Modifier.testTag("cloud-delete-${event.id}"), onClick = { openMenu.value = false; onDelete() })
        }
    }
}
