package com.briteto.babylog.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.briteto.babylog.domain.DaySummary
import com.briteto.babylog.domain.RecordKind
import java.time.LocalDate

private fun daySwitcherPrevious(
    onChanged: (LocalDate) -> Unit,
    date: LocalDate
) {
    // LocalDate arithmetic crosses month, year and leap-day boundaries.
    onChanged(date.minusDays(1))
}

private fun daySwitcherNext(
    onChanged: (LocalDate) -> Unit,
    date: LocalDate
) {
    onChanged(date.plusDays(1))
}

// Shows the day's feed, sleep and diaper totals, stacked when compact, side by side otherwise.
@Composable
private fun LocalSummary(summary: DaySummary, isToday: Boolean, compact: Boolean) {
    // Each tile takes its Modifier from the caller so one list serves both layouts;
    // Modifier.weight is only available inside a Row's scope.
    val stats = listOf<@Composable (Modifier) -> Unit>(
        { tileModifier -> StatTile("奶量", summary.milkMl.toString(), CareCategory.FEED, tileModifier, "毫升", "${summary.feedCount} 次") },
        { tileModifier -> StatTile("睡眠", "${summary.sleepMinutes / 60}时${summary.sleepMinutes % 60}分", CareCategory.SLEEP, tileModifier, null, "重叠时段不重复计入") },
        { tileModifier -> StatTile("尿布", "${summary.diaperCount}", CareCategory.DIAPER, tileModifier, "次") }
    )
    Column(verticalArrangement = Arrangement.spacedBy(BabyLogSpacing.sm)) {
        Text(if (isToday) "今天，已经记下" else "这一天，已经记下", color = BabyLogTheme.colors.secondaryText, style = MaterialTheme.typography.labelLarge)
        if (compact) {
            stats.forEach { stat -> stat(Modifier.fillMaxWidth()) }
        } else {
            // IntrinsicSize.Min sizes the row to its tallest tile, so fillMaxHeight gives every
            // tile the same height.
            Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(BabyLogSpacing.sm), verticalAlignment = Alignment.Top) {
                stats.forEach { stat -> stat(Modifier.weight(1f).fillMaxHeight()) }
            }
        }
        Text("仅统计已记录内容，空白不代表宝宝没有活动。", color = BabyLogTheme.colors.secondaryText, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * This when must be exhaustive, so a new RecordKind fails to compile until it is mapped here.
 */
private fun RecordKind.category(): CareCategory = when (this) { RecordKind.FEED -> CareCategory.FEED; RecordKind.SLEEP -> CareCategory.SLEEP; RecordKind.DIAPER -> CareCategory.DIAPER }
