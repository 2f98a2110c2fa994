/*
 * Renders a reminders panel as a Compose column from a RemindersState snapshot, and turns taps
 * into writes to caller-owned form state or coroutine launches against a ReminderCoordinator. Each
 * reminder kind other than VACCINE and SUPPLEMENT gets one row with an edit button that seeds the
 * shared date, time and editing states. Vaccine and supplement reminders are then listed in time
 * order, each with its own cancel action. The class keeps no state of its own, and reading
 * state.value during composition makes the panel recompose when the caller's state changes.
 */
package com.briteto.babylog.reminders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * The three MutableState holders are only written in this class, never read.
 */
internal class RemindersPanelColumnContent(
  private val onRequestNotificationPermission: () -> Unit,
  private val state: State<RemindersState>,
  private val date: MutableState<String>,
  private val time: MutableState<String>,
  private val editing: MutableState<String?>,
  private val scope: CoroutineScope,
  private val coordinator: ReminderCoordinator,
) {
  @Composable
  internal fun ColumnScope.Content() {
    Column(
      modifier = Modifier.padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      Text(
        text = "基础提醒",
        style = MaterialTheme.typography.titleMedium,
      )
      Text(
        text = "按您选择的时间提醒一次。系统后台限制可能造成延迟；断网时会等待联网确认。",
        style = MaterialTheme.typography.bodySmall,
      )
      // Missing permission shows a notice and a button that hands off to the caller's callback; it
      // also disables the edit buttons below.
      if (!state.value.permissionGranted) {
        Text(
          text = "通知尚未开启，仍可正常记录。",
          style = MaterialTheme.typography.bodyMedium,
        )
        TextButton(
          onClick = onRequestNotificationPermission,
          content = {
            Text("开启通知")
          },
        )
      }
      // Vaccine and supplement reminders are listed in their own sections below.
      val kinds: List<ReminderKind> = ReminderKind.entries.filter {
        it != ReminderKind.VACCINE && it != ReminderKind.SUPPLEMENT
      }
      for (kind in kinds) {
        // Only the first matching reminder in list order is shown per kind; null renders the row
        // as not yet set.
        val item: ReminderItem? = state.value.reminders.firstOrNull { it.kind == kind }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
          Text(
            text = kind.title,
            style = MaterialTheme.typography.titleSmall,
          )
          val status: String = if (item == null) {
            "未设置"
          } else {
            val prefix: String = if (item.delivered) {
              "已提醒 · "
            } else {
              "待提醒 · "
            }
            prefix + displayTime(item.at)
          }
          Text(
            text = status,
            style = MaterialTheme.typography.bodyMedium,
          )
          Column {
            // Editing needs both a baby and notification permission, but the cancel button below
            // is not gated by this flag.
            val enabled: Boolean = state.value.hasBaby && state.value.permissionGranted
            // The lambda is rebuilt when item or kind changes, and Instant.now() runs at click
            // time, not at composition. If the saved time is past and the click happens at 09:15,
            // the fields become today's date and 10:15.
            val onEdit: () -> Unit = remember(item, date, time, editing, kind) {
              {
                // Start from the saved time if it is still ahead, otherwise one hour from now.
                val at: Instant = item?.at?.takeIf { it.isAfter(Instant.now()) } ?: Instant.now().plusSeconds(3600L)
                val zoned: ZonedDateTime = at.atZone(ZoneId.systemDefault())
                date.value = zoned.toLocalDate().toString()
                // Zeroing seconds and nanos makes LocalTime.toString print only hours and minutes,
                // so 10:15:42 becomes "10:15".
                time.value = zoned.toLocalTime().withSecond(0).withNano(0).toString()
                // The kind's enum name is stored after date and time have been set.
                editing.value = kind.name
              }
            }
            TextButton(
              onClick = onEdit,
              enabled = enabled,
              content = {
                with(RemindersPanelSetTitleText(item, kind)) { invoke() }
              },
            )
            if (item != null) {
              // Built only when a reminder exists. The launched Job is discarded, so the click
              // returns without waiting for the cancellation.
              val onSend: () -> Unit = remember(scope, coordinator, kind) {
                {
                  scope.launch {
                    cancelReminderKind(coordinator, kind)
                  }
                  Unit
                }
              }
              TextButton(
                onClick = onSend,
                content = {
                  with(RemindersPanelCancelText(kind)) { invoke() }
                },
              )
            }
          }
        }
      }
      Text(
        text = "接种安排提醒",
        style = MaterialTheme.typography.titleSmall,
      )
      // Unlike the per-kind rows, every vaccine reminder is listed, ordered by ascending time.
      val vaccines: List<ReminderItem> = state.value.reminders.filter { it.kind == ReminderKind.VACCINE }.sortedBy { it.at }
      if (vaccines.isEmpty()) {
        Text(
          text = "在成长页面的接种安排中设置。",
          style = MaterialTheme.typography.bodyMedium,
        )
      }
      // Test tags use the index after sorting, so tag 0 is always the earliest reminder and
      // indexes shift when one is removed.
      vaccines.forEachIndexed { index, item ->
        Column(
          modifier = Modifier.testTag("vaccine-reminder-${index}"),
          verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
          val prefix: String = if (item.delivered) {
            "已提醒 · "
          } else {
            "待提醒 · "
          }
          Text(
            text = prefix + displayTime(item.at),
            style = MaterialTheme.typography.bodyMedium,
          )
          // Keyed on item so each row's lambda cancels its own reminder rather than one captured
          // from an earlier composition.
          val onCancel: () -> Unit = remember(scope, coordinator, item) {
            {
              scope.launch {
                cancelVaccineReminder(coordinator, item)
              }
              Unit
            }
          }
          TextButton(
            onClick = onCancel,
            content = {
              Text("取消提醒")
            },
            modifier = Modifier.testTag("vaccine-reminder-cancel-${index}"),
          )
        }
      }
      // The footer appears only when at least one vaccine reminder is listed.
      if (vaccines.isNotEmpty()) {
        Text(
          text = "可在接种安排中开启或关闭提醒。安排改动或移除后，旧提醒将停止发送。",
          style = MaterialTheme.typography.bodySmall,
        )
      }
      Text(
        text = "日常补剂记录确认",
        style = MaterialTheme.typography.titleSmall,
      )
      val supplements: List<ReminderItem> = state.value.reminders.filter { it.kind == ReminderKind.SUPPLEMENT }.sortedBy { it.at }
      if (supplements.isEmpty()) {
        Text(
          text = "在日常补剂计划中设置本机提醒。",
          style = MaterialTheme.typography.bodyMedium,
        )
      }
      supplements.forEachIndexed { index, item ->
        Column(
          modifier = Modifier.testTag("supplement-reminder-${index}"),
          verticalArrangement = Arrangement.Top,
        ) {
          // Supplement rows always show the awaiting-confirmation prefix, whatever their delivered
          // flag.
          Text(
            text = "待确认 · " + displayTime(item.at),
          )
          // Pressing the button cancels only this row's supplement reminder through the
          // coordinator.
          val onConfirm: () -> Unit = remember(scope, coordinator, item) {
            {
              scope.launch {
                cancelSupplementReminder(coordinator, item)
              }
              Unit
            }
          }
          TextButton(
            onClick = onConfirm,
            content = {
              Text("关闭提醒")
            },
          )
        }
      }
      // Any status message from the state is shown last, below all reminder sections.
      val message: String? = state.value.message
      if (message != null) {
        Text(
          text = message,
          style = MaterialTheme.typography.bodySmall,
        )
      }
    }
  }
}
