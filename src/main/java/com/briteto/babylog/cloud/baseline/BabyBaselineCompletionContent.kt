package com.briteto.babylog.cloud.baseline

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CloudFailure
import com.briteto.babylog.cloud.model.text

import kotlinx.coroutines.CoroutineScope

/**
 * 补充结果卡片内容：逐项显示处理状态，待核对的重复项可单独确认跳过。
 */
internal class BabyBaselineCompletionContent(
    private val current: BaselineBatch,
    private val canWrite: Boolean,
    private val durableReady: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
    private val isCurrent: () -> Boolean,
    private val batch: BaselineBatch,
    private val baby: CloudBaby,
    private val birthWeight: MutableState<String>,
    private val birthHeight: MutableState<String>,
    private val birthHead: MutableState<String>,
    private val recentWeight: MutableState<String>,
    private val recentHeight: MutableState<String>,
    private val recentHead: MutableState<String>,
    private val recentDate: MutableState<String>,
    private val selected: List<BaselineCandidate>,
    private val birthPresent: Boolean?,
    private val events: List<CloudEvent>,
    private val message: MutableState<String>,
    private val persistence: BaselinePersistence,
    private val durableError: MutableState<String>,
    private val batchJson: MutableState<String>,
    private val scope: CoroutineScope,
    private val onSave: suspend (BaselineSaveItem) -> Boolean,
    private val onSaveFailure: () -> CloudFailure,
    private val selectionJson: MutableState<String>,
    private val completedReceipt: MutableState<String>,
    private val onRefresh: () -> Unit,
) {
    /**
     * Renders one row per item in current.items. Each row shows its status, a summary of the
     * draft's data and, for duplicates still awaiting review, a skip button.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        val current = current
        val canWrite = canWrite
        val durableReady = durableReady
        val saving = saving
        val isCurrent = isCurrent
        val batch = batch
        val baby = baby
        val birthWeight = birthWeight
        val birthHeight = birthHeight
        val birthHead = birthHead
        val recentWeight = recentWeight
        val recentHeight = recentHeight
        val recentHead = recentHead
        val recentDate = recentDate
        val selected = selected
        val birthPresent = birthPresent
        val events = events
        val message = message
        val persistence = persistence
        val durableError = durableError
        val batchJson = batchJson
        val scope = scope
        val onSave = onSave
        val onSaveFailure = onSaveFailure
        val selectionJson = selectionJson
        val completedReceipt = completedReceipt
        val onRefresh = onRefresh
            // Only accepted and skippedExisting count as processed. Items under duplicate review
            // or still pending are not counted. For example, with 5 items, 3 accepted and 1
            // skipped, this shows "4 / 5".
            Text(
                "本次补充：${current.accepted.size + current.skippedExisting.size} / " +
                    "${current.items.size}项已处理",
            )
            Text(
                "${current.accepted.size}项已交给同步 · ${current.skippedExisting.size}项已有记录已跳过",
                style = MaterialTheme.typography.bodySmall,
            )
            current.items.forEach { item ->
                val status = when {
                    item.id in current.accepted -> "已交给同步"
                    item.id in current.skippedExisting -> "已有记录，已跳过"
                    item.id in current.duplicateReview -> "已有记录，待核对"
                    else -> "待提交"
                }
                Text("$status · ${item.title}", style = MaterialTheme.typography.bodySmall)
                // For a measurement, absent keys are dropped, so a draft with none of the three
                // keys shows an empty line. A vaccine draft without dose_number falls back to the
                // plain "date not recorded" text.
                Text(
                    when (item.draft.type) {
                        "measurement" -> listOf(
                            "weight_kg" to "体重（kg）",
                            "height_cm" to "身长/身高（cm）",
                            "head_circumference_cm" to "头围（cm）",
                        ).mapNotNull { (key, label) ->
                            item.draft.data.text(key)?.let { "$label ${it}" }
                        }.joinToString(" · ")
                        "vaccine" -> item.draft.data.text("dose_number")
                            ?.let { "第${it}剂 · 日期未记录" } ?: "日期未记录"
                        else -> "日期未记录"
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
                // The skip option appears only while the item is both flagged for review and still
                // in remaining. Once it has been submitted or skipped, the button disappears.
                if (item.id in current.duplicateReview && current.remaining.any { it.id == item.id }) {
                    Text(
                        "会先核对本次保存状态；只有再次确认已有同项目记录时才跳过，不删除或重写已有记录。",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Skipping uses the same startSave path as a normal save, with this item's id
                    // passed as skipExistingId and the full current form state passed along.
                    TextButton(
                        onClick = {
                            startSave(
                                canWrite,
                                durableReady,
                                saving,
                                isCurrent,
                                batch,
                                baby,
                                birthWeight,
                                birthHeight,
                                birthHead,
                                recentWeight,
                                recentHeight,
                                recentHead,
                                recentDate,
                                selected,
                                birthPresent,
                                events,
                                message,
                                persistence,
                                durableError,
                                batchJson,
                                scope,
                                onSave,
                                onSaveFailure,
                                selectionJson,
                                completedReceipt,
                                onRefresh,
                                skipExistingId = item.id,
                            )
                        },
                        enabled = canWrite && durableReady.value && !saving.value,
                        modifier = Modifier.testTag("baseline-skip-existing-${item.id}"),
                    ) { Text("跳过重复") }
                }
            }
            // This note applies to partial batches, where retrying should submit only the items
            // still remaining.
            Text(
                "已提交部分与剩余部分会分别保留。重试只提交余下项目；不要另建同样的记录。",
                style = MaterialTheme.typography.bodySmall,
            )
    }
}
