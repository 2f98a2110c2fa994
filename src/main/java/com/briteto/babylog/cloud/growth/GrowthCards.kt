/*
 * Small shared building blocks for the growth screens: a card for one measurement, an error
 * banner, an empty state in the growth category and a row of paging buttons. Each takes its data
 * and callbacks from the caller and holds no state of its own.
 */
package com.briteto.babylog.cloud.growth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.briteto.babylog.ui.BabyLogCard
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.BannerTone
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.EmptyState
import com.briteto.babylog.ui.ParentDateText
import com.briteto.babylog.ui.StatusBanner

/** One measurement with its date, source and values; [onClick] opens it. */
@Composable
internal fun MeasurementPointCard(measurement: GrowthMeasurement, canEdit: Boolean, onClick: () -> Unit) {
    // Tap always calls onClick; only the spoken description changes with canEdit.
    BabyLogCard(Modifier.testTag("growth-point-${measurement.event.id}"), onClick = onClick, contentDescription = if (canEdit) "编辑测量" else "查看测量") {
        // A missing source is dropped, leaving only the date.
        Text(
            listOfNotNull(ParentDateText.fullDate(measurement.date), measurement.source).joinToString(" · "),
            style = MaterialTheme.typography.titleSmall,
        )
        // Metrics appear in a fixed order (weight, length, head), and any without a value is
        // skipped.
        Text(
            listOf(GrowthMetric.WEIGHT, GrowthMetric.LENGTH, GrowthMetric.HEAD).mapNotNull { metric ->
                measurement.value(metric)?.let { "${metric.title} ${GrowthPresentation.number(it)} ${metric.unit}" }
            }.joinToString(" · "),
            color = BabyLogTheme.colors.secondaryText,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Draws nothing when there is no error.
 */
@Composable
internal fun CloudErrorBanner(error: String?) {
    error?.let { StatusBanner(it, Modifier.testTag("growth-error"), BannerTone.ERROR) }
}

/**
 * Every empty state here uses the growth category.
 */
@Composable
internal fun BabyLogEmptyState(title: String, subtitle: String, testTag: String) {
    EmptyState(title, Modifier.testTag(testTag), subtitle, CareCategory.GROWTH)
}

/** Paging buttons under a list, above an [edge] line; both wait while a page loads. */
@Composable
internal fun OlderNewerControls(
    hasNewer: Boolean,
    onNewer: () -> Unit,
    hasOlder: Boolean,
    onOlder: () -> Unit,
    prefix: String,
    busy: Boolean,
    edge: Color,
) {
    // With neither direction available, not even the divider is drawn.
    if (!hasNewer && !hasOlder) return
    HorizontalDivider(thickness = 0.75.dp, color = edge)
    Row(Modifier.fillMaxWidth().heightIn(min = 52.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Both buttons stay visible with equal weight; each is enabled only if its direction
        // exists and no page is loading.
        OutlinedButton(onNewer, Modifier.weight(1f).testTag("$prefix-newer"), enabled = hasNewer && !busy) { Text("较新一页") }
        OutlinedButton(onOlder, Modifier.weight(1f).testTag("$prefix-older"), enabled = hasOlder && !busy) { Text("较早一页") }
    }
}
