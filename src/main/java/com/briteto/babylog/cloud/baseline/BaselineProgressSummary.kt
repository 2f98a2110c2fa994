/*
 * Renders a progress section in a column: a header with the completed-over-total section count,
 * status lines for measurements and vaccines, an optional milestone line, and explanatory notes.
 */
package com.briteto.babylog.cloud.baseline

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.briteto.babylog.ui.SectionHeader

@Composable
fun ColumnScope.BaselineProgressSummary(
    progress: BaselineProgress,
    historyComplete: Boolean,
) {
    SectionHeader(
        title = "资料进度",
        subtitle = "${progress.completedSections} / ${progress.totalSections}类已有信息",
    )
    Text(
        text = "测量：${if (progress.recentMeasurement) "近期已有测量" else "可补最近一次"} " +
            "· 疫苗：${if (progress.vaccineContext) "已有接种或计划信息" else "可补已接种信息"}",
    )
    // The milestone line needs an age of 3 months or more, so at 2 months it is omitted.
    if (progress.ageMonths >= 3) {
        Text(text = "里程碑：${if (progress.milestoneRecorded) "已有记录" else "可选补记"}")
    }
    Text(
        text = "早期成长资料可以随时补充，不会增加日常记录天数。已有接种信息不代表已完成全部接种。",
        style = MaterialTheme.typography.bodySmall,
    )
    // When history is incomplete, a note says the progress counts only loaded records.
    if (!historyComplete) {
        Text(
            text = "当前进度仅依据已加载的资料，较早记录可能尚未计入。",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
