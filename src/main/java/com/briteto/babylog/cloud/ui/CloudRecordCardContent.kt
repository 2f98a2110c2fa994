/*
 * Renders the body of a cloud record card inside a caller's column, picking one of two layouts by
 * whether customContent is supplied. With custom content it builds a tappable, long-pressable
 * column holding an optional status pill, the custom content and a one-line note, then places any
 * nested content below it. Otherwise it draws a compact row of category icon, summary, optional
 * time and pill, followed by the note. Everything comes from constructor values read on each
 * invoke; the only state it writes is menuState, set to true on long press.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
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
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.CareTone
import com.briteto.babylog.ui.ParentDateText
import com.briteto.babylog.ui.StatusPill

class CloudRecordCardContent(
    private val customContent: (@Composable () -> Unit)?,
    private val writable: Boolean,
    private val event: CloudEvent,
    private val onEdit: () -> Unit,
    private val onReview: (() -> Unit)?,
    private val menuState: MutableState<Boolean>,
    private val custom: List<
        CustomAccessibilityAction
    >,
    private val nestedContent: (@Composable () -> Unit)?,
    private val badge: String?,
    private val category: CareCategory,
    private val tone: CareTone,
    private val nested: Boolean,
) {
    /**
     * Declared on ColumnScope so the nested content and notes emitted outside the inner Column
     * stack directly in the caller's column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
    if (customContent != null) {
        val cardModifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .then(
                if (writable) {
                    // The test tag carrying the event id is added only for writable cards;
                    // read-only cards get no tag.
                    Modifier.testTag("cloud-edit-${event.id}")
                } else {
                    Modifier
                }
            )
        Column(
            modifier = cardModifier.combinedClickable(
                role = Role.Button,
                onClickLabel = if (writable) "编辑记录" else "查看记录",
                onLongClickLabel = "更多操作",
                onLongClick = { menuState.value = true },
                onClick = onEdit.takeIf { writable } ?: onReview ?: {}
            ).semantics { customActions = custom }
        ) {
            if (badge != null) StatusPill(badge, Modifier.align(Alignment.End))
            customContent()
            // Null or blank notes produce no text at all in either layout.
            event.notes?.takeIf { it.isNotBlank() }?.let {
                Text(it, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            }
        }
        // Drawn outside the clickable Column, so taps on nested content do not trigger edit or
        // review.
        nestedContent?.invoke()
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(category.icon, null, Modifier.size(16.dp), tint = tone.strong)
            Text(
                event.compactTimelineSummary(),
                modifier = Modifier.weight(1f),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The time of day is shown only for nested records.
            if (nested) Text(ParentDateText.time(event.timestamp), style = MaterialTheme.typography.labelSmall, color = BabyLogTheme.colors.secondaryText)
            // In the compact layout the pill gets its own test tag keyed by event id.
            if (badge != null) StatusPill(badge, Modifier.testTag("timeline-status-${event.id}"))
        }
        event.notes?.takeIf { it.isNotBlank() }?.let {
            Text(
                it,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    }
}
