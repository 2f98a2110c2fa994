package com.briteto.babylog.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.briteto.babylog.domain.DailyRecords
import com.briteto.babylog.domain.Record
import com.briteto.babylog.domain.RecordKind
import java.time.LocalDate
import java.time.ZoneId

@Composable
private fun Home(
    state: LocalState,
    modifier: Modifier,
    expanded: Boolean,
    onAction: (RecordKind) -> Unit,
    onRecordClick: (Record) -> Unit,
    onRecordLongPress: (Record) -> Unit,
) {
    // ISO date of the selected day; null means today
    var selectedDateName by rememberSaveable { mutableStateOf<String?>(null) }
    // A non-null value is kept as ISO text so it survives recreation through rememberSaveable;
    // null keeps following state.today when today changes.
    val selectedDate = selectedDateName?.let(LocalDate::parse) ?: state.today
    // The list and the summary use the same zone, so both agree on which records belong to the
    // selected day.
    val zone = ZoneId.systemDefault()
    val todayRecords = DailyRecords.visible(state.records, selectedDate, zone)
    val summary = DailyRecords.summary(state.records, selectedDate, zone)
    // A font scale of exactly 1.3 already counts as large.
    val isLargeFont = LocalDensity.current.fontScale >= 1.3f
    LazyColumn(
        modifier = modifier.testTag("timeline"),
        contentPadding = PaddingValues(start = BabyLogSpacing.page, end = BabyLogSpacing.page, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(BabyLogSpacing.md),
    ) {
        item { HomeStatusBand(state, expanded) }
        item { DaySwitcher(selectedDate, state.today) { selectedDateName = it?.toString() } }
        item { SummaryRow(summary, selectedDate, state.today, isLargeFont) }
        item { QuickActionRow(state, onAction) }
        item {
            Text("时间线", style = BabyLogTheme.typography.label, color = BabyLogTheme.colors.textTertiary)
        }
        // With no records, this placeholder appears above the footer, which is always shown.
        if (todayRecords.isEmpty()) item {
            Text(
                "还没有记录。从这里开始。",
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                color = BabyLogTheme.colors.textSecondary,
            )
        }
        // Record ids must be unique within the day's list, since LazyColumn rejects duplicate
        // keys.
        items(todayRecords, key = Record::id) { record ->
            RecordRow(record, state, onRecordClick, onRecordLongPress)
        }
        item {
            Text(
                "以上为当天全部记录",
                modifier = Modifier.fillMaxWidth().testTag("timeline-footer"),
                textAlign = TextAlign.Center,
                color = BabyLogTheme.colors.textTertiary,
                fontSize = 12.sp,
            )
        }
    }
}

@Composable
private fun DaySwitcher(
    day: LocalDate,
    today: LocalDate,
    onSelect: (LocalDate?) -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { onSelect(day.minusDays(1)) }, modifier = Modifier.testTag("previous-day")) {
            Icon(Icons.Outlined.ChevronLeft, "前一天")
        }
        // Selecting null jumps back to today
        TextButton(onClick = { onSelect(null) }, modifier = Modifier.weight(1f)) {
            // The year is shown only for days other than today.
            Text(
                if (day == today) "今天 · ${day.monthValue}月${day.dayOfMonth}日"
                else "${day.year}年${day.monthValue}月${day.dayOfMonth}日",
                modifier = Modifier.testTag("selected-date"),
                color = BabyLogTheme.colors.brandAccent,
            )
        }
        // Enabled only while the shown day is before today, so paging forward stops at today;
        // paging back at 93 has no lower bound.
        IconButton(onClick = { onSelect(day.plusDays(1)) }, enabled = day < today) {
            Icon(Icons.Outlined.ChevronRight, "后一天")
        }
    }
}
