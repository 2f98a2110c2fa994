package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.InitialAvatar

/**
 * Two-segment switch over a Boolean: the left segment stands for false and the right for true, and
 * `enabled` applies to both at once.
 */
@Composable
private fun TogetherSegmentedToggle(
    leftLabel: String,
    leftTag: String,
    rightLabel: String,
    rightTag: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    val colors = BabyLogTheme.colors
    // `selectableGroup` makes accessibility services announce the two radio-role segments as one
    // group.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(CircleShape)
                .background(colors.disabledSurface)
                .padding(3.dp)
                .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each entry: the value it selects, paired with its label and test tag.
        listOf(
            false to (leftLabel to leftTag),
            true to (rightLabel to rightTag),
        ).forEach { (value, labelTag) ->
            val (label, tag) = labelTag
            // Exactly one segment is selected at any time, because `checked` equals only one of
            // the two values.
            val selected = checked == value
            // Tapping the segment that is already selected does nothing, so `onCheckedChange`
            // fires only on a real change. Each segment takes half the width and is at least 44dp
            // tall.
            Box(
                modifier =
                    Modifier
                        .weight(1f)
                        .heightIn(min = 44.dp)
                        .clip(CircleShape)
                        .background(if (selected) colors.cardSurface else Color.Transparent)
                        .selectable(
                            selected = selected,
                            enabled = enabled,
                            role = Role.RadioButton,
                            onClick = { if (!selected) onCheckedChange(value) },
                        )
                        .testTag(tag)
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Text colour and weight also show which segment is selected, not just the
                // background.
                Text(
                    label,
                    color = if (selected) colors.brandAccent else colors.secondaryText,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}

@Composable
private fun TogetherBabySubheader(label: String) {
    Row(
        modifier = Modifier.padding(top = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar and the title are built from the same label.
        InitialAvatar(label = label, size = 26.dp)
        Text(
            label,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
