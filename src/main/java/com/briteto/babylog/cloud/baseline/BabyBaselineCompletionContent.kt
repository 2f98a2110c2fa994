/*
 * Shows how far a baseline batch save has got: a handled count, one status line per item with a
 * summary of its draft data, and a skip button for items that are held for duplicate review and
 * still outstanding. An item's status comes from which of the batch's accepted, skippedExisting
 * and duplicateReview collections it belongs to. The skip button reuses startSave with the item
 * id. It is enabled only while writing is allowed, durableReady is true and saving is false.
 */
package com.briteto.babylog.cloud.baseline

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.briteto.babylog.cloud.model.text


/**
 * 补充结果卡片内容：逐项显示处理状态，待核对的重复项可单独确认跳过。
 */
internal class BabyBaselineCompletionContent(
    private val current: BaselineBatch,
    private val canWrite: Boolean,
    private val durableReady: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
    private val startSave: (skipExistingId: String?) -> Unit,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        val current = current
        val canWrite = canWrite
        val durableReady = durableReady
        val saving = saving
            // Handled means accepted plus skipped, so 3 accepted, 1 skipped and 6 items reads "4 /
            // 6".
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
                // For a measurement, only the keys whose text is non-null are listed, joined by "
                // · ". For example, weight 3.2 and head 34 give "体重（kg） 3.2 · 头围（cm） 34", and a
                // draft with none of the keys gives an empty line. A vaccine shows its dose number
                // when present. Every other type shows only the date note.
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
                // Both checks are needed: an item flagged for review that is no longer in
                // remaining gets no explanation and no button.
                if (item.id in current.duplicateReview && current.remaining.any { it.id == item.id }) {
                    Text(
                        "会先核对本次保存状态；只有再次确认已有同项目记录时才跳过，不删除或重写已有记录。",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Skipping uses the same startSave path as a normal save, with this item's id
                    // passed as skipExistingId.
                    TextButton(
                        onClick = {
                            startSave(item.id)
                        },
                        enabled = canWrite && durableReady.value && !saving.value,
                        modifier = Modifier.testTag("baseline-skip-existing-${item.id}"),
                    ) { Text("跳过重复") }
                }
            }
            // This note is shown once after the list, whatever the item states are.
            Text(
                "已提交部分与剩余部分会分别保留。重试只提交余下项目；不要另建同样的记录。",
                style = MaterialTheme.typography.bodySmall,
            )
    }
}
