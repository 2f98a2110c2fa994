/*
 * Picks the footer link text for the home card. With more than three plans remaining, it counts
 * pending plans outside the preview; otherwise it shows a view-all link.
 */
package com.briteto.babylog.cloud.supplements

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun SupplementHomeCardLabel(
    due: List<SupplementPlan>,
    completed: Int,
    preview: List<SupplementPlan>,
    checklist: SupplementChecklist?,
) {
    val remaining = due.size - completed
    val link = if (remaining > 3) {
        // A null checklist counts every preview plan as pending. For example, 5 remaining with 3
        // untaken previews gives 2.
        val hiddenPending = preview.count { checklist?.takenEvents?.get(it.id) == null }
        "还有 ${remaining - hiddenPending} 项待记录 ›"
    } else "查看今日全部 ›"
    Text(link, style = MaterialTheme.typography.labelSmall)
}
