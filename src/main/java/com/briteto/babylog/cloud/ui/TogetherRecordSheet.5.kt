package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.InitialAvatar

// A row of selectable target chips, each with an avatar, a name, an optional reason and a check mark.
@Composable
private fun TogetherTargetSelectorRow(
    options: List<TogetherTargetOption>,
    mode: TogetherDualRecordMode,
    selectedIds: List<String>,
    allowMulti: Boolean,
    onSelect: (String) -> Unit,
) {
    val colors = BabyLogTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("together-target-selector"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Every chip gets weight(1f), so all options share the row width equally. With many
        // options each chip narrows and long names are cut off with an ellipsis.
        options.forEach { option ->
            val childUid = option.baby.id
            // The reason depends on the mode, and null means the option can be chosen. The same
            // text is shown under the name.
            val disabledReason = option.disabledReason(mode)
            val enabled = disabledReason == null
            // A disabled option never shows as selected, even when its id is in selectedIds.
            val selected = enabled && selectedIds.contains(childUid)
            // The only selected target cannot be toggled off.
            val canToggle = allowMulti && enabled && (!selected || selectedIds.size > 1)
            Row(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 52.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(
                        when {
                            // Since selected already implies enabled, at most one of these first
                            // two branches can match.
                            !enabled -> colors.disabledSurface
                            selected -> colors.controlSurface
                            else -> colors.cardSurface
                        }
                    )
                    .border(
                        width = if (selected) 1.5f.dp else 0.75f.dp,
                        color = when {
                            // Disabled and unselected chips share the hairline border; only a
                            // selected chip gets the accent colour and the thicker width.
                            !enabled -> colors.hairline
                            selected -> colors.brandAccent
                            else -> colors.hairline
                        },
                        shape = RoundedCornerShape(14.dp),
                    )
                    .semantics {
                        this@semantics.selected = selected
                        // Accessibility reports a chip as disabled exactly when clickable is off
                        // below. The sole selected chip is reported enabled but ignores taps.
                        if (!enabled || !allowMulti) disabled()
                    }
                    .clickable(
                        enabled = enabled && allowMulti,
                        role = Role.Checkbox
                    ) {
                        // Taps reach here only when the chip is enabled and multi-select is on.
                        // Tapping the sole selected chip still shows the click but calls nothing,
                        // so at least one target always stays selected.
                        if (canToggle) onSelect(childUid)
                    }
                    .testTag("together-target-chip-$childUid")
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                InitialAvatar(option.baby.name, size = 28.dp)
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = option.baby.name,
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = if (enabled) colors.brandAccent else colors.secondaryText,
                    )
                    disabledReason?.let {
                        Text(
                            text = it,
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 1,
                            color = colors.secondaryText,
                        )
                    }
                }
                // Disabled chips have no check circle, so their name column takes the freed width.
                if (enabled) {
                    Box(
                        modifier = Modifier
                            .size(20.dp)
                            .clip(CircleShape)
                            .background(if (selected) colors.brandAccent else Color.Transparent)
                            .border(
                                width = 1.5f.dp,
                                color = if (selected) colors.brandAccent else colors.hairline,
                                shape = CircleShape,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (selected) {
                            Icon(
                                imageVector = Icons.Rounded.Check,
                                modifier = Modifier.size(13.dp),
                                tint = colors.brandAccentForeground,
                                contentDescription = null,
                            )
                        }
                    }
                }
            }
        }
    }
}
