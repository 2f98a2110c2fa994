package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.records.parseRecordLocalTime
import com.briteto.babylog.ui.BabyLogTheme
import java.time.Instant
import java.time.ZoneId

/**
 * Items are (key, label) pairs shown as one radio group. Keys must be distinct, since each becomes
 * the test tag "$tagPrefix-$key".
 */
@Composable
private fun TogetherChoiceGroup(
    items: List<Pair<String, String>>,
    selectedKey: String,
    onSelect: (String) -> Unit,
    tagPrefix: String,
    enabled: Boolean,
) {
    val colors = BabyLogTheme.colors
    val shape = RoundedCornerShape(12.dp)
    val fontScale = LocalDensity.current.fontScale
    // Large font scales fall back to two options per row.
    val columns = if (fontScale >= 1.3f) 2 else items.size.coerceAtLeast(1)
    // Below font scale 1.3 all items share one row. coerceAtLeast(1) keeps chunked from getting
    // zero on an empty list, which would throw.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Every box has weight 1f, so a short last row stretches: three items at two columns give
        // rows of two and one, and the single item fills the width.
        items.chunked(columns).forEach { rowItems ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowItems.forEach { (key, label) ->
                    val selected = key == selectedKey
                    // IntrinsicSize.Min on the row plus fillMaxHeight here make each box as tall
                    // as the tallest label. heightIn keeps a 48dp minimum touch height.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .heightIn(min = 48.dp)
                            .clip(shape)
                            .background(if (selected) colors.controlSurface else colors.cardSurface)
                            .border(
                                width = if (selected) 1.5.dp else 0.75.dp,
                                color = if (selected) colors.brandAccent else colors.hairline,
                                shape = shape,
                            )
                            .selectable(
                                selected = selected,
                                onClick = { onSelect(key) },
                                role = Role.RadioButton,
                                enabled = enabled,
                            )
                            .testTag("$tagPrefix-$key")
                            .padding(horizontal = 6.dp, vertical = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Disabling only grays the text; the background and border still show the
                        // selection.
                        Text(
                            text = label,
                            color = if (enabled) colors.brandAccent else colors.secondaryText,
                            style = MaterialTheme.typography.titleSmall,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}

private fun parseTogetherFormTime(
    text: String,
    defaultInstant: Instant,
    now: Instant,
    zone: ZoneId,
): Instant {
    // Any parse failure becomes a generic message, except an IllegalArgumentException mentioning
    // 夏令时, which is rethrown so its specific text survives.
    val parsed = runCatching { parseRecordLocalTime(text, defaultInstant, zone) }
        .getOrElse { error ->
            if ((error as? IllegalArgumentException)?.message?.contains("夏令时") == true) {
                throw error
            }
            throw IllegalArgumentException("请检查记录日期和时间")
        }
    // isAfter is strict: with now at 12:00:00, 12:05:00 passes and 12:05:01 is rejected.
    if (parsed.isAfter(now.plusSeconds(300L))) {
        throw IllegalArgumentException("记录时间不能晚于现在5分钟")
    }
    return parsed
}
