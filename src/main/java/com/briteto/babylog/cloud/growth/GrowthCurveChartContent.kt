/*
 * Lays out the growth chart section inside a column. A header names the current metric and its
 * unit, followed by the chart or a fallback message, then a note when the baby's gender is neither
 * male nor female. Tapping a point opens the editor for its event when canEdit allows it;
 * otherwise the point is stored in the shared selected state.
 */
package com.briteto.babylog.cloud.growth

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.ui.SectionHeader

internal class GrowthCurveChartContent(
    private val points: List<GrowthMeasurement>,
    private val baby: CloudBaby,
    private val canEdit: (CloudEvent) -> Boolean,
    private val onEdit: (CloudEvent) -> Unit,
    private val selected: MutableState<GrowthMeasurement?>,
    private val metric: MutableState<GrowthMetric>
) {
    @Composable
    fun ColumnScope.Content() {
        SectionHeader("${metric.value.title}（${metric.value.unit}）") {
            Text("P3 · P50 · P97", style = MaterialTheme.typography.labelSmall)
        }
        // Keying on the metric discards the chart's remembered state whenever the metric is
        // switched.
        if (points.isNotEmpty()) key(metric.value) {
            GrowthChart(points, metric.value, text(baby.raw,"gender")) { point ->
                if (canEdit(point.event)) onEdit(point.event) else selected.value = point
            }
        } else Text("暂没有可绘制的测量，请查看原始记录。")
        if (text(baby.raw,"gender") !in setOf("male","female")) Text("性别资料不足，保留测量趋势，暂不显示标准百分位。", style = MaterialTheme.typography.bodySmall)
    }
}
