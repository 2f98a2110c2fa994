/*
 * Shows a running nursing timer in a full-height modal bottom sheet. NursingTimerSheet keeps a
 * ticking clock plus menu and cancel-confirmation flags, takes a snapshot of the timer at that
 * clock's instant, and passes both to NursingTimerContent, which draws inside the sheet. The
 * cancel dialog is drawn after the sheet, and confirming it clears the timer with onChange(null)
 * before dismissing. NursingClock, SideHint, SideTile and NursingButtons render parts of the
 * screen from the state and callbacks they receive. clock formats a seconds count as minutes and
 * seconds.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.briteto.babylog.cloud.records.NursingTimerState
import com.briteto.babylog.ui.BabyLogSpacing
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.ParentDateText
import com.briteto.babylog.ui.rememberHaptics
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.delay

// Minutes since the session started, only once it has lasted at least 180 minutes.
fun nursingLongSessionMinutes(
    timer: NursingTimerState,
    now: Instant,
): Int? = Duration.between(timer.startedAt, now).toMinutes().takeIf { it >= 180 }?.toInt()

/**
 * Edits and finishing go through callbacks: onChange receives a new timer state, or null when the
 * session is discarded. onAdjustStart receives the current timer, a new start instant and a
 * callback that takes a string.
 */
@Composable
fun NursingTimerSheet(
    timer: NursingTimerState,
    babyName: String,
    running: Boolean,
    finishing: Boolean = false,
    note: String? = null,
    onChange: (NursingTimerState?) -> Unit,
    onFinish: () -> Unit,
    onDismiss: () -> Unit,
    onAdjustStart: (NursingTimerState, Instant, (String) -> Unit) -> Unit,
) {
    val haptics = rememberHaptics()
    // The menu, cancel-confirmation and clock states live here, not in the content, so the cancel dialog can be drawn
    // outside the sheet.
    val confirmCancelState = remember { mutableStateOf(false) }
    var confirmCancel by confirmCancelState
    val menuState = remember { mutableStateOf(false) }
    // The clock and flag state objects are passed down whole rather than as values. This lets the
    // content read and write the same clock and flags this function uses.
    val nowState = remember { mutableStateOf(Instant.now()) }
    var now by nowState

    // Refresh the clock once a second while the timer is running.
    LaunchedEffect(timer.runningSince) {
        while (true) {
            now = Instant.now()
            if (timer.runningSince == null) break
            delay(1_000)
        }
    }

    // Recomputed on every recomposition. Each one-second write to now recomposes this function, so
    // the displayed durations advance by about one second per tick.
    val snapshot = timer.snapshot(now)
    // Controls are disabled both when the caller says the timer is not running and while a save is
    // in progress. This keeps the timer from being changed while it is being recorded.
    val controlsEnabled = running && !finishing
    // Skipping the partially expanded state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Dismiss requests, such as swipes or taps outside the sheet, are ignored while finishing. The
    // sheet stays up until the save completes.
    ModalBottomSheet(
        onDismissRequest = { if (!finishing) onDismiss() },
        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
        sheetState = sheetState,
        modifier = Modifier.testTag("nursing-sheet"),
    ) {
        NursingTimerContent(
            snapshot, timer.runningSince != null, babyName, timer, controlsEnabled, onAdjustStart, note, finishing,
            haptics, onChange, onFinish, onDismiss, menuState, confirmCancelState, nowState,
        )
    }

    // Drawn outside the sheet, so the dialog is not clipped by the sheet or dismissed along with
    // it. Backing out or tapping "返回计时" only clears the flag and keeps the timer.
    if (confirmCancel) {
        AlertDialog(
            onDismissRequest = { confirmCancel = false },
            title = { Text("取消本次哺乳？") },
            text = { Text("当前计时会被丢弃，不会写入「哺乳记录」。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmCancel = false
                        onChange(null)
                        onDismiss()
                    },
                    modifier = Modifier.testTag("nursing-confirm-cancel"),
                ) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { confirmCancel = false }) { Text("返回计时") } },
        )
    }
}

@Composable
internal fun NursingClock(
    timer: NursingTimerState,
    running: Boolean,
    babyName: String,
    startedAt: Instant,
) {
    // The system default zone decides which day the start falls on.
    val zone = ZoneId.systemDefault()
    val startDate = startedAt.atZone(zone).toLocalDate()
    // A start on today's local date shows only the time. A session started before midnight and
    // still open after it shows a short date and time instead.
    val startLabel = if (startDate == LocalDate.now(zone)) {
        ParentDateText.time(startedAt, zone)
    } else {
        ParentDateText.shortDateTime(startedAt, zone)
    }
    Text(
        text = "$babyName · ${if (running) "计时中" else "已暂停"} · 开始于 $startLabel",
        style = MaterialTheme.typography.bodyMedium,
        color = BabyLogTheme.colors.secondaryText,
    )
    // Shows the total from the timer passed in. Tabular digits (tnum) give every digit the same
    // width, so the large clock does not shift sideways as it ticks.
    Text(
        text = clock(timer.totalSeconds),
        fontSize = 64.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 72.sp,
        style = TextStyle(fontFeatureSettings = "tnum"),
        modifier = Modifier.testTag("nursing-clock"),
    )
}

@Composable
internal fun SideHint(timer: NursingTimerState, running: Boolean) {
    // The branches are checked in order. Any untracked time of one second or more takes priority.
    // The last-side reminder appears only when the timer is not running, and otherwise a generic
    // prompt appears.
    val hint = when {
        timer.unspecifiedSeconds >= 1.0 ->
            "未分侧 ${clock(timer.unspecifiedSeconds)} · 点左侧或右侧可分侧计时"
        timer.lastSide != null && !running ->
            "上次喂到${timer.lastSide?.title}"
        else -> "点左侧或右侧切换喂奶的一侧"
    }
    Text(
        text = hint,
        style = MaterialTheme.typography.bodySmall,
        color = BabyLogTheme.colors.secondaryText,
    )
}

@Composable
internal fun SideTile(
    side: String,
    duration: String,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val colors = BabyLogTheme.colors
    val feed = colors.tone(CareCategory.FEED)
    val shape = RoundedCornerShape(20.dp)
    // The clip comes before the background so the fill follows the rounded corners. The test tag
    // includes the side label, so each tile gets its own tag.
    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier
            .heightIn(min = 88.dp)
            .clip(shape)
            .background(if (selected) feed.soft else colors.cardSurface)
            .border(
                width = if (selected) 1.5.dp else 0.75.dp,
                color = if (selected) feed.tint else colors.hairline,
                shape = shape,
            )
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .testTag("nursing-side-$side")
            .padding(vertical = 12.dp),
    ) {
        Text(
            text = side,
            style = MaterialTheme.typography.titleSmall,
            color = if (selected) feed.strong else colors.brandAccent,
        )
        Text(
            text = duration,
            style = MaterialTheme.typography.titleLarge.merge(TextStyle(fontFeatureSettings = "tnum")),
            color = if (selected) feed.strong else colors.secondaryText,
        )
    }
}

@Composable
internal fun NursingButtons(
    running: Boolean,
    enabled: Boolean,
    finishing: Boolean,
    onToggle: () -> Unit,
    onFinish: () -> Unit,
) {
    val colors = BabyLogTheme.colors
    val feed = colors.tone(CareCategory.FEED)
    // Both buttons have weight 1f and therefore split the row width equally.
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
        modifier = Modifier
            .padding(horizontal = 20.dp)
            .padding(top = 20.dp),
    ) {
        OutlinedButton(
            onClick = onToggle,
            enabled = enabled,
            border = BorderStroke(1.dp, colors.hairline),
            modifier = Modifier
                .weight(1f)
                .heightIn(min = BabyLogSpacing.actionHeight)
                .testTag("nursing-toggle"),
        ) {
            // The toggle shows the action it will perform: pause while running, play otherwise.
            Icon(
                imageVector = if (running) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                contentDescription = null,
            )
            Spacer(Modifier.width(6.dp))
            Text(if (running) "暂停" else "继续")
        }
        // Shares the same enabled flag as the toggle, so both buttons are disabled together.
        Button(
            onClick = onFinish,
            enabled = enabled,
            colors = ButtonDefaults.buttonColors(
                containerColor = feed.strong,
                contentColor = if (colors.dark) colors.brandAccentForeground else Color.White,
            ),
            modifier = Modifier
                .weight(1f)
                .heightIn(min = BabyLogSpacing.actionHeight)
                .testTag("nursing-finish"),
        ) {
            Icon(imageVector = Icons.Rounded.Check, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text(if (finishing) "保存中…" else "结束并记录")
        }
    }
}

/** Whole minutes and seconds; minutes do not roll into hours, so 3725.9 gives "62:05". */
internal fun clock(seconds: Double): String {
    // toLong drops the fraction, so 59.99 seconds shows as "0:59", never "1:00". The seconds part
    // is padded to two digits.
    val total = seconds.toLong()
    return "${total / 60}:${(total % 60).toString().padStart(2, '0')}"
}
