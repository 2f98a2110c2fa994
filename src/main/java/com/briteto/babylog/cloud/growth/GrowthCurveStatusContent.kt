/*
 * Shows the latest measurement's percentile for the chosen metric against two references. The
 * first is the reference looked up without a standard, labeled China; the second is WHO 2006.
 * Nothing appears without a latest measurement and value, and each line is skipped on its own when
 * its lookup returns null.
 */
package com.briteto.babylog.cloud.growth

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.text

internal class GrowthCurveStatusContent(
    private val data: GrowthOverviewData, private val metric: MutableState<GrowthMetric>, private val baby: CloudBaby
) {
    @Composable
    fun ColumnScope.Content() {
        val latest = GrowthPresentation.latest(data, metric.value)
        val value = latest?.value(metric.value)
        if (latest != null && value != null) {
            val sex = text(baby.raw, "gender")
            latest.reference(metric.value, sex)?.let { reference ->
                GrowthReferenceMath.percentile(value, reference)
            }?.let { percentile ->
                Text("中国参考 · $percentile")
            }
            // The support check comes first, so metrics outside the WHO standard never request a
            // WHO reference.
            if (GrowthReferenceStandard.WHO_2006.supports(metric.value)) {
                latest.reference(metric.value, sex, GrowthReferenceStandard.WHO_2006)?.let { reference ->
                    GrowthReferenceMath.percentile(value, reference)
                }?.let { percentile ->
                    Text("WHO参考 · $percentile")
                }
            }
        }
    }
}
