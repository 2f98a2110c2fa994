/*
 * Lays out the scrolling growth overview screen from the data it is given. It shows an optional
 * error banner, then a clickable measurements card that opens the curve, then caller-supplied
 * stage content, then a destinations section for history, milestones and vaccines. The banner's
 * retry and pull-to-refresh both call the same onRefresh.
 */
package com.briteto.babylog.cloud.growth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.ui.BabyLogCard
import com.briteto.babylog.ui.BannerTone
import com.briteto.babylog.ui.RefreshableBox
import com.briteto.babylog.ui.StatusBanner

@Composable
internal fun GrowthOverview(
    baby: CloudBaby,
    data: GrowthOverviewData,
    error: String?,
    vaccineSummary: String?,
    curveModifier: Modifier,
    onRefresh: () -> Unit,
    onCurve: () -> Unit,
    onBrowseHistory: () -> Unit,
    onMilestones: () -> Unit,
    onVaccines: () -> Unit,
    stageContent: @Composable () -> Unit,
    headerContent: @Composable () -> Unit,
) {
    // refreshing is passed as a constant false, so no in-progress state from this screen reaches
    // the box; pulling only forwards to onRefresh.
    RefreshableBox(refreshing = false, onRefresh = onRefresh) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
                .testTag("growth-overview"),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            error?.let { StatusBanner(message = it, tone = BannerTone.ERROR, actionLabel = "重试", onAction = onRefresh) }
            // curveModifier is the caller's and gets the test tag appended, so any size or
            // animation modifiers passed in apply to the card.
            BabyLogCard(
                modifier = curveModifier.testTag("growth-open-curve"),
                onClick = onCurve,
            ) {
                with(GrowthMeasurementsSection(data, baby)) { Content() }
            }
            stageContent()
            // A null vaccine summary becomes an empty string before it reaches the destinations
            // section.
            with(GrowthDestinationsSection(data, onBrowseHistory, onMilestones, vaccineSummary.orEmpty(), onVaccines, headerContent)) { Content() }
        }
    }
}
