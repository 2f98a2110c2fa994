/*
 * Renders the body of a timeline event card inside an existing column, using one of two layouts
 * chosen by whether a custom content slot is supplied. With a slot, everything goes into one
 * clickable column that carries the edit-or-view tap, an optional long-press menu trigger and the
 * accessibility actions, and any nested content is drawn after that column. Without a slot, it
 * draws a plain baby-name line, an icon-and-summary row and a notes line, with no click handling
 * of its own. The caller owns menuExpanded; this code only ever sets it to true.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.ui.BabyLogColors
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.CareTone
import com.briteto.babylog.ui.ParentDateText
import com.briteto.babylog.ui.StatusPill

import java.time.ZoneId

/**
 * Declared on ColumnScope so both branches emit children straight into the caller's column;
 * nestedContent is read only in the slot branch, while category, tone and nested are read only in
 * the fallback branch.
 */
@Composable
internal fun ColumnScope.TogetherScopedEventCardContent(
    event: CloudEvent,
    babyName: String,
    category: CareCategory,
    tone: CareTone,
    nested: Boolean,
    canEdit: Boolean,
    colors: BabyLogColors,
    zone: ZoneId,
    statusBadge: String?,
    showBabyName: Boolean,
    actions: List<CustomAccessibilityAction>,
    hasSecondaryAction: Boolean,
    menuExpanded: MutableState<Boolean>,
    nestedContent: (@Composable () -> Unit)?,
    onEdit: () -> Unit,
    onViewReadOnly: () -> Unit,
    content: (@Composable () -> Unit)? = null,
) {
    // This branch returns early, so the fallback layout below runs only when content is null.
    if (content != null) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .then(if (canEdit) Modifier.testTag("cloud-edit-${event.id}") else Modifier)
                .combinedClickable(
                    onClickLabel = if (canEdit) "编辑记录" else "查看记录",
                    role = Role.Button,
                    onLongClickLabel = if (hasSecondaryAction) "更多操作" else null,
                    onLongClick = if (hasSecondaryAction) {
                        { menuExpanded.value = true }
                    } else {
                        null
                    },
                    onClick = if (canEdit) onEdit else onViewReadOnly,
                )
                .semantics { customActions = actions },
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The header row is drawn when either part has something to show, so showBabyName
            // false with a badge present still yields a row.
            if (showBabyName || statusBadge != null) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    if (showBabyName) {
                        Text(
                            text = babyName,
                            color = colors.secondaryText,
                            style = MaterialTheme.typography.labelMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    } else {
                        // A 1dp spacer stands in for the name so SpaceBetween still pushes the
                        // badge to the end edge instead of the start.
                        Spacer(Modifier.width(1.dp))
                    }
                    statusBadge?.let {
                        StatusPill(it, Modifier.testTag("timeline-status-${event.id}"))
                    }
                }
            }
            content()
            // Null, empty or whitespace-only notes are skipped, the same rule the fallback branch
            // applies.
            event.notes?.takeIf { it.isNotBlank() }?.let {
                Text(
                    text = it,
                    color = colors.secondaryText,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Nested content sits outside the clickable column, so taps on it trigger neither edit,
        // view nor the long-press menu.
        nestedContent?.invoke()
        return
    }

    if (showBabyName) {
        Text(
            text = babyName,
            color = colors.secondaryText,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(bottom = 2.dp),
        )
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(
            category.icon,
            contentDescription = null,
            tint = tone.strong,
            modifier = Modifier.size(16.dp),
        )
        // weight(1f) gives the summary whatever row width the icon, time and badge leave, and it
        // is cut to two lines with an ellipsis.
        Text(
            text = event.compactTimelineSummary(),
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // The time of the event is shown only for nested rows, formatted in the given zone.
        if (nested) {
            Text(ParentDateText.time(event.timestamp, zone), color = colors.secondaryText, style = MaterialTheme.typography.labelSmall)
        }
        statusBadge?.let { StatusPill(it, Modifier.testTag("timeline-status-${event.id}")) }
    }
    event.notes?.takeIf { it.isNotBlank() }?.let {
        Text(it, color = colors.secondaryText, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
