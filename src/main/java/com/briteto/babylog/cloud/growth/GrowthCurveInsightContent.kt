/*
 * Writes the growth explanation section. The latest measurement for the chosen metric becomes a
 * percentile against the reference for the baby's gender. A variance line follows when
 * GrowthPresentation returns one for the trend points.
 */
package com.briteto.babylog.cloud.growth

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.ui.SectionHeader

internal class GrowthCurveInsightContent(
    private val data: GrowthOverviewData, private val metric: MutableState<GrowthMetric>, private val baby: CloudBaby
) {
    @Composable
    fun ColumnScope.Content() {
        SectionHeader("成长解释")
        val latest = GrowthPresentation.latest(data, metric.value)
        val value = latest?.value(metric.value)
        // A missing measurement, value or reference leaves the percentile null, so the generic
        // encouragement text is shown instead.
        val percentile = if (latest == null || value == null) null else
            latest.reference(metric.value, text(baby.raw,"gender"))?.let { GrowthReferenceMath.percentile(value, it) }
        Text(percentile?.let { "最近一次测量：${metric.value.title}$it，仅供观察趋势。" } ?: "继续积累测量记录，结合日期和来源观察趋势。",
            style = MaterialTheme.typography.bodyMedium)
        GrowthPresentation.variance(GrowthPresentation.trendPoints(data, metric.value), metric.value)
            ?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}
