/*
 * Renders the nursing timer sheet body: a header with collapse and overflow-menu buttons, the
 * clock, a start-time action, left and right side tiles, hints, banners and the main buttons. User
 * actions never change the timer in place. Each builds a new NursingTimerState from `timer` at the
 * current instant and passes it to `onChange`. Finishing, dismissing and adjusting the start time
 * are handed to the caller's callbacks.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.records.NursingSide
import com.briteto.babylog.cloud.records.NursingStartTimeAction
import com.briteto.babylog.cloud.records.NursingTimerState
import com.briteto.babylog.ui.BannerTone
import com.briteto.babylog.ui.Haptics
import com.briteto.babylog.ui.StatusBanner
import java.time.Instant

// Bottom sheet content; the menu, cancel-confirmation and clock states are owned by the enclosing sheet.
@Composable
internal fun ColumnScope.NursingTimerContent(snapshot: NursingTimerState, running: Boolean, babyName: String, timer: NursingTimerState, controlsEnabled: Boolean, onAdjustStart: (NursingTimerState, Instant, (String) -> Unit) -> Unit, error: String?, finishing: Boolean, haptics: Haptics, onChange: (NursingTimerState) -> Unit, onFinish: () -> Unit, onDismiss: () -> Unit, menuState: MutableState<Boolean>, confirmCancelState: MutableState<Boolean>, nowState: MutableState<Instant>) {
    // Delegating to the caller's MutableState objects means writes here, such as opening the menu,
    // update the sheet's state directly rather than any local copy.
    var menu by menuState
    var confirmCancel by confirmCancelState
    // Only read here. Recomposition follows whenever the owner updates the instant, so the
    // long-session check below is re-evaluated.
    val now by nowState
    Column(Modifier.fillMaxWidth().padding(bottom = 24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.fillMaxWidth().padding(horizontal = 8.dp), contentAlignment = Alignment.TopStart) {
            // Collapsing is blocked while a finish is in progress, even when other controls are
            // enabled.
            TextButton(onClick = onDismiss, enabled = !finishing, modifier = Modifier.align(Alignment.CenterStart).testTag("nursing-collapse")) {
                Icon(Icons.Filled.ExpandMore, contentDescription = "收起亲喂计时")
            }
            Text(
                "亲喂计时",
                modifier = Modifier.align(Alignment.Center).semantics { heading() },
                style = MaterialTheme.typography.titleMedium,
            )
            Box(Modifier.align(Alignment.CenterEnd), contentAlignment = Alignment.TopStart) {
                // The menu can be opened only when `controlsEnabled` is true.
                TextButton(onClick = { menu = true }, enabled = controlsEnabled, modifier = Modifier.testTag("nursing-more")) {
                    Icon(Icons.Filled.MoreHoriz, contentDescription = "更多亲喂计时操作")
                }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // The menu closes before the flag is raised. This item only sets
                    // `confirmCancel`; nothing is cancelled here.
                    DropdownMenuItem(text = { Text("取消本次计时") }, onClick = { menu = false; confirmCancel = true }, leadingIcon = { Icon(Icons.Filled.DeleteOutline, contentDescription = null) }, modifier = Modifier.testTag("menu-cancel-nursing-session"))
                }
            }
        }
        // The displayed values come from `snapshot`, while the start instant comes from the live
        // `timer`.
        NursingClock(snapshot, running, babyName, timer.startedAt)
        NursingStartTimeAction(timer, controlsEnabled, onAdjustStart)
        Row(Modifier.padding(horizontal = 20.dp, vertical = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Each side's stored seconds become a Double for `clock`; for example, leftSeconds 90
            // is passed as 90.0.
            for ((side, seconds) in listOf(NursingSide.LEFT to snapshot.leftSeconds.toDouble(), NursingSide.RIGHT to snapshot.rightSeconds.toDouble())) {
                // A tile shows as selected only while running and on the timer's current side.
                // When paused, neither tile is highlighted.
                SideTile(side.title, clock(seconds), selected = running && timer.side == side, enabled = controlsEnabled, modifier = Modifier.weight(1f)) {
                    // Any tap, including one on the already selected side, resumes with that side
                    // at the current instant.
                    haptics.tick(); onChange(timer.resume(Instant.now(), side))
                }
            }
        }
        SideHint(snapshot, running)
        // The warning appears only when `nursingLongSessionMinutes` returns a value for the
        // current `timer` and `now`.
        nursingLongSessionMinutes(timer, now)?.let { minutes -> StatusBanner("这次计时比较久，已经计时 ${durationText(minutes)}，可能是忘记结束。", Modifier.padding(horizontal = 20.dp).padding(top = 12.dp), BannerTone.WARNING) }
        error?.let { StatusBanner(it, Modifier.padding(horizontal = 20.dp).padding(top = 12.dp).testTag("nursing-sheet-error"), BannerTone.ERROR) }
        // The toggle chooses by `running`. A running timer is snapshotted at now, and a paused one
        // is resumed at now on its existing side.
        NursingButtons(running, controlsEnabled, finishing, onToggle = { haptics.tick(); onChange(if (running) timer.snapshot(Instant.now()) else timer.resume(Instant.now())) }, onFinish = onFinish)
    }
}
