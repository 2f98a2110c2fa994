package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.ui.BabyLogCard
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.ParentDateText
import java.time.LocalDate
import java.time.ZoneId

/**
 * Timeline card for a shared event. Editing, copying and deleting are offered through an
 * overflow menu and as accessibility actions.
 */
@Composable
fun TogetherScopedEventCard(
    title: String,
    subtitle: String,
    event: CloudEvent,
    date: LocalDate,
    zoneId: ZoneId,
    canEdit: Boolean,
    canCopy: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onCopy: () -> Unit,
    onView: () -> Unit,
    hideTime: Boolean = false,
    compact: Boolean = false,
    showMenu: Boolean = true,
    leading: @Composable (() -> Unit)? = null,
    trailing: @Composable (() -> Unit)? = null
) {
    // Keyed on the event id so an open menu does not carry over when this slot is reused for a
    // different event.
    var menu by remember(event.id) { mutableStateOf(false) }
    val colors = BabyLogTheme.colors
    val category = careCategory(event)
    val tone = colors.tone(category)
    val moreActionsDescription = "\u66f4\u591a\u64cd\u4f5c"
    val editOrViewDescription = if (canEdit) "\u7f16\u8f91\u8bb0\u5f55" else "\u67e5\u770b\u8bb0\u5f55"
    val readOnlySubtitle = if (canEdit) null else "\u4ec5\u67e5\u770b"
    val hasActions = canEdit || canCopy
    val fontScale = LocalDensity.current.fontScale
    // At a font scale of 1.3 or more the side time spine is dropped, for example at 1.5 the time
    // moves above the card instead.
    val compactTypography = fontScale >= 1.3f
    // Same order and conditions as the overflow menu. Delete, like edit, requires canEdit.
    val customActions = buildList {
        if (canEdit) add(CustomAccessibilityAction("\u7f16\u8f91") { onEdit(); true })
        if (canCopy) add(CustomAccessibilityAction("\u590d\u5236\u5230\u65b0\u8bb0\u5f55") { onCopy(); true })
        if (canEdit) add(CustomAccessibilityAction("\u5220\u9664") { onDelete(); true })
    }
    // Intrinsic minimum height lets children that fill the row's height match the card's height.
    Row(
        Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .testTag("cloud-event-${event.id}"),
        horizontalArrangement = Arrangement.Start
    ) {
        // Exactly one of the spine time and the above-card time shows, chosen by
        // compactTypography. Neither shows when hideTime or compact is set.
        if (!hideTime && !compact && !compactTypography) {
            TogetherTimeSpine(ParentDateText.time(event.timestamp, zoneId), tone.tint)
        }
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            Column(Modifier.fillMaxWidth()) {
                // With large fonts the time sits above the card instead of in the spine.
                if (!hideTime && !compact && compactTypography) {
                    Text(
                        ParentDateText.time(event.timestamp, zoneId),
                        modifier = Modifier.padding(start = 4.dp, top = 8.dp),
                        color = colors.secondaryText,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
                // When leading content is supplied, the card gets no edit tag, no custom actions,
                // no click and no menu button.
                val cardModifier = Modifier
                    .let { if (compact) it else it.padding(vertical = 4.dp).heightIn(min = 48.dp) }
                    .then(if (canEdit && leading == null) Modifier.testTag("cloud-edit-${event.id}") else Modifier)
                    .then(if (leading == null) Modifier.semantics { this.customActions = customActions } else Modifier)
                BabyLogCard(
                    modifier = cardModifier,
                    containerColor = tone.tint,
                    contentPadding = if (compact) {
                        PaddingValues(horizontal = 4.dp, vertical = 7.dp)
                    } else {
                        PaddingValues(12.dp)
                    },
                    surfaceColor = if (category == CareCategory.FEED || category == CareCategory.SOLID_FOOD || category == CareCategory.WATER || category == CareCategory.SLEEP) tone.soft else colors.cardSurface,
                    showDivider = !hideTime && !compact,
                    onClick = if (leading != null) null else if (canEdit) onEdit else onView,
                    contentDescription = editOrViewDescription,
                    onMenuClick = if (leading == null && hasActions) { { menu = true } } else null,
                    menuDescription = if (hasActions) moreActionsDescription else null
                ) {
                    CardTitle(subtitle, tone.ink, emphasized = true)
                    // Set only when canEdit is false.
                    readOnlySubtitle?.let {
                        Text(it, color = colors.secondaryText, style = MaterialTheme.typography.labelSmall)
                    }
                    leading?.invoke()
                    trailing?.invoke()
                }
            }
            // Lives inside the Box so it anchors to this card. Each item closes the menu before
            // running its callback.
            DropdownMenu(menu, { menu = false }) {
                if (canEdit) {
                    DropdownMenuItem(text = { Text("\u7f16\u8f91") }, onClick = { menu = false; onEdit() })
                }
                if (canCopy) {
                    DropdownMenuItem(text = { Text("\u590d\u5236\u5230\u65b0\u8bb0\u5f55") }, onClick = { menu = false; onCopy() }, modifier = Modifier.testTag("cloud-copy-${event.id}"))
                }
                if (canEdit) {
                    DropdownMenuItem(text = { Text("\u5220\u9664") }, onClick = { menu = false; onDelete() }, modifier = Modifier.testTag("cloud-delete-${event.id}"))
                }
            }
        }
    }
}
