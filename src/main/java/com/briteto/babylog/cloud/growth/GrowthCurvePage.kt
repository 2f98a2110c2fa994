package com.briteto.babylog.cloud.growth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.ChoiceTiles
import com.briteto.babylog.ui.SubpageScaffold

/**
 * The growth curve: a metric switch, the chart of the baby's measurements against its reference,
 * the latest percentiles and the insight line. Adding opens the measurement editor; a point the
 * user may edit opens it too, and any other point shows its details.
 */
@Composable
internal fun GrowthCurvePage(
    baby: CloudBaby,
    data: GrowthOverviewData,
    canWrite: Boolean,
    canEdit: (CloudEvent) -> Boolean,
    onEdit: (CloudEvent) -> Unit,
    onAdd: () -> Unit,
    onBack: () -> Unit,
) {
    val metric = rememberSaveable(baby.id) { mutableStateOf(GrowthMetric.WEIGHT) }
    val selected = remember(baby.id, data) { mutableStateOf<GrowthMeasurement?>(null) }
    SubpageScaffold("生长曲线", onBack, Modifier.testTag("growth-curve"), actions = { GrowthCurveAddButtonContent(canWrite, onAdd)() }) {
        ChoiceTiles(GrowthMetric.entries.map { it.name to it.title }, metric.value.name, { metric.value = GrowthMetric.valueOf(it) }, CareCategory.GROWTH)
        with(GrowthCurveChartContent(data.measurements, baby, canEdit, onEdit, selected, metric)) { Content() }
        with(GrowthCurveStatusContent(data, metric, baby)) { Content() }
        with(GrowthCurveInsightContent(data, metric, baby)) { Content() }
    }
    selected.value?.let { point ->
        GrowthPointDetails(point, baby, GrowthMeasurementQuality.notes(data)[point.event.id].orEmpty(), false, false, {}, {}) { selected.value = null }
    }
}
