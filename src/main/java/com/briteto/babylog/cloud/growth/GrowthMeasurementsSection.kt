/*
 * Shows the latest length, weight and head-circumference values side by side. Each column shows
 * its value with a unit, an optional percentile against a reference, and the measurement date. For
 * each metric, Content fetches the latest record through GrowthPresentation.latest. It then looks
 * up a reference using the gender text read from the baby's raw data and passes the value to
 * GrowthReferenceMath.percentile. Length and weight columns always appear, with placeholder text
 * when empty. The head column appears only when it has a latest record.
 */
package com.briteto.babylog.cloud.growth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.ParentDateText
import com.briteto.babylog.ui.SectionHeader
import com.briteto.babylog.ui.displayMeasurement

internal class GrowthMeasurementsSection(
    private val data: GrowthOverviewData,
    private val baby: CloudBaby,
) {
    @Composable
    fun ColumnScope.Content() {
        SectionHeader("身体生长") {
            // This trailing header text has no click handler attached here.
            Text("查看全部 ›")
        }
        Spacer(Modifier.height(16.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Head is dropped when it has no latest record, so the row holds two or three columns.
            // For head, latest is looked up once in the filter and again below.
            listOf(GrowthMetric.LENGTH, GrowthMetric.WEIGHT, GrowthMetric.HEAD)
                .filter { it != GrowthMetric.HEAD || GrowthPresentation.latest(data, it) != null }
                .forEach { metric ->
                    val latest = GrowthPresentation.latest(data, metric)
                    // weight(1f) splits the row equally. With three columns, each gets a third of
                    // the width left after the two 10dp gaps.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(
                            metric.title,
                            style = MaterialTheme.typography.labelSmall,
                            color = BabyLogTheme.colors.secondaryText,
                        )
                        // If either the latest record or its value for this metric is null, the
                        // placeholder text is shown instead of a number.
                        Text(
                            latest?.value(metric)?.let { "${displayMeasurement(it)} ${metric.unit}" } ?: "未记录",
                            style = MaterialTheme.typography.titleMedium,
                        )
                        if (latest != null) {
                            // A percentile line appears only when a reference exists for this
                            // metric and gender and percentile returns non-null. Otherwise nothing
                            // is drawn between the value and the date.
                            latest.reference(metric, text(baby.raw, "gender"))?.let { reference ->
                                GrowthReferenceMath.percentile(latest.value(metric)!!, reference)?.let {
                                    Text(
                                        it,
                                        style = MaterialTheme.typography.labelSmall,
                                        color = BabyLogTheme.colors.tone(CareCategory.GROWTH).strong,
                                    )
                                }
                            }
                            // The date line appears only for an existing record. When
                            // GrowthPresentation.knownDate rejects the event, placeholder text
                            // replaces the date.
                            Text(
                                if (GrowthPresentation.knownDate(latest.event)) {
                                    ParentDateText.shortDate(latest.date)
                                } else {
                                    "日期未记录"
                                },
                                style = MaterialTheme.typography.labelSmall,
                                color = BabyLogTheme.colors.secondaryText,
                            )
                        }
                    }
                }
        }
    }
}
