/*
 * Renders one preserved offline write as a card showing its sync state, its kind, any dependency
 * notes, the local record and, for conflicts, the earlier and cloud records, along with retry and
 * resolution actions. Resolution buttons do not act at once. Each one stores the current operation
 * as a snapshot together with the chosen Resolution in state remembered per operation id, and that
 * state opens an AlertDialog whose confirm button, ResolutionButton, calls the view model.
 * RecordSummary formats a single event for the shared summary card.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.briteto.babylog.cloud.offline.OfflineOperationState
import com.briteto.babylog.cloud.offline.OfflinePendingSummary
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.ui.ParentDateText
import com.briteto.babylog.ui.RecordSummaryCard

/** A preserved offline write with enough detail to resolve a conflict safely. */
@Composable
internal fun PendingOperationCard(
  operation: OfflinePendingSummary,
  model: CloudViewModel,
  busy: Boolean,
) {
  // The snapshot is captured at click time, so the confirmed action uses the operation the user
  // actually reviewed, and keying on the id discards it when the card shows a different operation.
  val reviewed = remember(operation.id) { mutableStateOf<OfflinePendingSummary?>(null) }
  val confirming = remember(operation.id) { mutableStateOf<Resolution?>(null) }
  val choice = confirming.value
  val snapshot = reviewed.value
  // The dialog needs both values set, and dismissing it clears only the choice, which is enough to
  // hide it.
  if (choice != null && snapshot != null) {
    // Ask for confirmation before applying the chosen resolution to the reviewed snapshot.
    AlertDialog(
      onDismissRequest = { confirming.value = null },
      confirmButton = { ResolutionButton(choice, busy, model, snapshot, confirming) },
    )
  }

  Card(
    modifier = Modifier.fillMaxWidth(),
  ) {
    Column(
      modifier = Modifier.padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // This is an exhaustive when over the enum with no else branch, so adding a state forces a
      // heading to be chosen here.
      Text(
        when (operation.state) {
          OfflineOperationState.QUEUED -> "等待同步"
          OfflineOperationState.UNKNOWN -> "保存结果待确认"
          OfflineOperationState.CONFLICT -> "这条记录需要核对"
          OfflineOperationState.REJECTED -> "这次修改未能同步"
        },
        style = MaterialTheme.typography.titleMedium,
      )
      // A kind string outside the four known values falls back to a generic label.
      Text(
        when (operation.kind) {
          "create" -> "新增记录"
          "update" -> "修改记录"
          "delete" -> "删除记录"
          "restore" -> "恢复记录"
          else -> "记录修改"
        }
      )
      // A dependency id means this write waits on an earlier one, and blockedByResolution decides
      // whether that earlier write needs a conflict resolved or just a save confirmation.
      operation.dependencyId?.let {
        Text(
          text =
            if (operation.blockedByResolution) {
              "请先处理前一次记录修改的冲突。"
            } else {
              "等待前一次保存确认后自动继续同步。"
            },
          style = MaterialTheme.typography.bodySmall,
        )
      }
      // This warns that discarding cascades, so with dependentCount 2 the two later unsent changes
      // are dropped too.
      if (operation.dependentCount > 0) {
        Text(
          text =
            "后面还有${operation.dependentCount}次修改依赖这次保存；放弃这次更改也会放弃这些尚未发送的后续修改。",
          style = MaterialTheme.typography.bodySmall,
        )
      }
      Text("本机修改", style = MaterialTheme.typography.labelLarge)
      RecordSummary(operation.local)
      // The earlier and cloud versions are shown only for conflicts, and each appears only when
      // present.
      if (operation.state == OfflineOperationState.CONFLICT) {
        operation.base?.let {
          Text("修改前", style = MaterialTheme.typography.labelLarge)
          RecordSummary(it)
        }
        operation.remote?.let {
          Text("云端最新内容", style = MaterialTheme.typography.labelLarge)
          RecordSummary(it)
        }
        // When there is no cloud copy, the text explains that discarding stops only local retries
        // and cannot undo a save the server may already hold.
        if (operation.remote == null) {
          Text(
            "目前无法确认云端结果，请先核对其他设备。放弃这次本机修改只停止本机重试，不会撤销服务器可能已经保存的内容。"
          )
        }
      }
      if (operation.state == OfflineOperationState.UNKNOWN) {
        Text(
          "服务器可能已保存。请重试确认后继续处理，避免重复记录。",
          style = MaterialTheme.typography.bodySmall,
        )
      }
      // Retry is offered while a write is queued or its outcome is unknown, and the click passes
      // no operation id.
      if (operation.state in
        setOf(OfflineOperationState.QUEUED, OfflineOperationState.UNKNOWN)
      ) {
        OutlinedButton(
          onClick = model::retry,
          modifier = Modifier.testTag("cloud-retry"),
          enabled = !busy,
        ) { Text("重试保存") }
      }
      // All resolution actions are hidden when the outcome is unknown, because the server may have
      // saved the write, and they also require canDiscard.
      if (operation.canDiscard &&
        operation.state != OfflineOperationState.UNKNOWN
      ) {
        if (operation.state == OfflineOperationState.CONFLICT) {
          // Both version choices are disabled without a cloud copy, since keeping the local
          // version sends the remote version number.
          TextButton(
            onClick = {
              reviewed.value = operation
              confirming.value = Resolution.SERVER
            },
            enabled = !busy && operation.remote != null,
          ) { Text("使用云端版本") }
          TextButton(
            onClick = {
              reviewed.value = operation
              confirming.value = Resolution.MINE
            },
            enabled = !busy && operation.remote != null,
          ) { Text("覆盖为本机版本") }
        }
        TextButton(
          onClick = {
            reviewed.value = operation
            confirming.value = Resolution.DISCARD
          },
          enabled = !busy,
        ) { Text("放弃本机更改", color = MaterialTheme.colorScheme.error) }
      }
    }
  }
}

/** A record's kind, time and summary, as the sync and detail dialogs show it. */
@Composable
internal fun RecordSummary(event: CloudEvent) {
  // The text is built as the short date and time, a dot, then the compact timeline summary of the
  // event.
  RecordSummaryCard(event.careCategory(), "${ParentDateText.shortDateTime(event.timestamp)} · ${event.compactTimelineSummary()}")
}
