package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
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
import com.briteto.babylog.cloud.together.TogetherCombinedPair
import com.briteto.babylog.ui.BabyLogCard
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.ParentDateText
import java.time.ZoneId

// Builds one combined timeline row with two member entries and a divider.
// With a large font scale the time moves from the side spine into the column above the card.
@Composable
private fun TogetherCombinedTimelineRow(
    pair: TogetherCombinedPair,
    firstBabyName: String,
    secondBabyName: String,
    zone: ZoneId,
    canEditFirst: Boolean,
    canCopyFirst: Boolean,
    canEditSecond: Boolean,
    canCopySecond: Boolean,
    onEdit: (babyId: String, event: CloudEvent) -> Unit,
    onDelete: (babyId: String, event: CloudEvent) -> Unit,
    onCopy: (babyId: String, event: CloudEvent) -> Unit,
    onViewReadOnly: (babyId: String, event: CloudEvent) -> Unit,
) {
    val c = BabyLogTheme.colors
    // The category comes from the first event only, so both member rows, the accent tint and the
    // card fill all follow the first event's category.
    val category = careCategory(pair.firstEvent)
    val tone = c.tone(category)
    // A scale of exactly 1.3 already counts as large; the default 1.0 keeps the side spine.
    val largeText = LocalDensity.current.fontScale >= 1.3f
    // Min intrinsic height makes the row as tall as its tallest child needs, so children that fill
    // the height line up with the card.
    Row(
        Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .testTag("together-combined-row-${pair.recordGroupId}"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        if (!largeText) {
            TogetherTimeSpine(
                ParentDateText.time(pair.sortTimestamp, zone),
                tone.tint,
            )
        }
        // Weight 1 takes the width left after the spine, or the full width when the spine is
        // hidden.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (largeText) {
                // Both layouts show the pair's sort timestamp, not either member event's own time.
                Text(
                    text = ParentDateText.time(pair.sortTimestamp, zone),
                    modifier = Modifier.padding(start = 4.dp, top = 8.dp),
                    color = c.secondaryText,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            BabyLogCard(
                accentColor = tone.tint,
                containerColor =
                    if (category == CareCategory.FEED || category == CareCategory.WATER) {
                        tone.soft
                    } else {
                        c.cardSurface
                    },
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                modifier = Modifier.padding(vertical = 4.dp),
            ) {
                // Arguments are positional, so their order must match the member row's parameters.
                // Each callback passes the member event's own baby id, so actions reach that baby.
                // Only the first member's icon carries a test tag.
                TogetherCombinedMemberRow(
                    firstBabyName,
                    pair.firstEvent,
                    category,
                    zone,
                    canEditFirst,
                    canCopyFirst,
                    largeText,
                    "together-combined-icon-${pair.recordGroupId}",
                    false,
                    { onEdit(pair.firstEvent.babyId, pair.firstEvent) },
                    { onDelete(pair.firstEvent.babyId, pair.firstEvent) },
                    { onCopy(pair.firstEvent.babyId, pair.firstEvent) },
                    { onViewReadOnly(pair.firstEvent.babyId, pair.firstEvent) },
                )
                HorizontalDivider(
                    thickness = 0.75.dp,
                    color = c.hairline,
                )
                // The second member uses its own edit and copy permissions, independent of the
                // first.
                TogetherCombinedMemberRow(
                    secondBabyName,
                    pair.secondEvent,
                    category,
                    zone,
                    canEditSecond,
                    canCopySecond,
                    largeText,
                    null,
                    true,
                    { onEdit(pair.secondEvent.babyId, pair.secondEvent) },
                    { onDelete(pair.secondEvent.babyId, pair.secondEvent) },
                    { onCopy(pair.secondEvent.babyId, pair.secondEvent) },
                    { onViewReadOnly(pair.secondEvent.babyId, pair.secondEvent) },
                )
            }
        }
    }
}
