/*
 * Builds three tappable navigation cards for the growth pages (measurements, milestones,
 * vaccines), each with a count-based subtitle and a trailing arrow. GrowthDestinationsSection
 * holds the overview data, the vaccine summary and the callbacks. Its Content, called inside a
 * ColumnScope, emits the three GrowthDestinationRow cards in a fixed order and then renders
 * headerContent. Null history or milestone callbacks become no-op lambdas, so those rows still
 * render and accept taps. The vaccine subtitle combines the caller's summary string with the
 * record count.
 */
package com.briteto.babylog.cloud.growth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import androidx.compose.ui.unit.dp
import com.briteto.babylog.ui.BabyLogCard
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.CareIconBadge
import com.briteto.babylog.ui.ParentDateText

internal class GrowthDestinationsSection(
    private val data: GrowthOverviewData,
    private val onBrowseHistory: (() -> Unit)?,
    private val onMilestones: (() -> Unit)?,
    private val vaccineSummary: String,
    private val onVaccines: () -> Unit,
    private val headerContent: @Composable () -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        // A null onBrowseHistory still shows this row, but tapping it does nothing.
        GrowthDestinationRow(
            title = "身体测量",
            subtitle = buildString {
                // The subtitle always starts with a count phrase. Zero records gives the
                // empty-state text, and 5 records gives the recorded text with 5.
                append(
                    if (data.totalMeasurementRecords == 0) {
                        "还没有测量记录"
                    } else {
                        "已记录 ${data.totalMeasurementRecords} 次"
                    },
                )
                // Only the first entry of measurements supplies the recent-date suffix. An empty
                // list leaves the subtitle as the count phrase alone.
                data.measurements.firstOrNull()?.let {
                    append(" · 最近 ${ParentDateText.shortDate(it.date)}")
                }
            },
            category = CareCategory.GROWTH,
            onClick = onBrowseHistory ?: {},
            modifier = Modifier.testTag("growth-measurements"),
        )
        GrowthDestinationRow(
            title = "里程碑",
            subtitle = buildString {
                // The count comes from milestones.projects, while the recent suffix comes from
                // milestones.events. The two parts of this subtitle therefore read different
                // fields.
                append(
                    if (data.milestones.projects == 0) {
                        "还没有里程碑记录"
                    } else {
                        "已记录 ${data.milestones.projects} 个"
                    },
                )
                // With no events, no suffix is added. Otherwise the first event's title from
                // GrowthPresentation.milestoneTitle is appended.
                data.milestones.events.firstOrNull()?.let {
                    append(" · 最近：${GrowthPresentation.milestoneTitle(it)}")
                }
            },
            category = CareCategory.MILESTONE,
            onClick = onMilestones ?: {},
            modifier = Modifier.testTag("growth-milestones"),
        )
        // With no vaccine records, the empty-state text gets " · summary" appended only when
        // vaccineSummary is not blank. For example, the summary "abc" adds " · abc".
        GrowthDestinationRow(
            title = "疫苗接种",
            subtitle = if (data.vaccines.isEmpty()) {
                "还没有接种记录${vaccineSummary.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()}"
            } else {
                // When records exist, a non-empty summary replaces the count entirely. Only an
                // empty summary falls back to the count, so 3 records show a count of 3.
                vaccineSummary.ifEmpty { "已接种 ${data.vaccines.size} 次" }
            },
            category = CareCategory.VACCINE,
            onClick = onVaccines,
            modifier = Modifier.testTag("insights-vaccine-plans"),
        )
        // headerContent is emitted after the three rows, in the same column scope.
        headerContent()
    }
}

/** A tappable row that leads to one part of the growth pages. */
@Composable
fun GrowthDestinationRow(
    title: String,
    subtitle: String,
    category: CareCategory,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole card takes the click, and its title doubles as the content description for
    // accessibility services.
    BabyLogCard(modifier, onClick = onClick, contentDescription = title) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            CareIconBadge(category, size = 40.dp)
            // weight(1f) gives the text column all the leftover width, so the 40dp badge and the
            // arrow keep their natural sizes.
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleSmall)
                Text(subtitle, color = BabyLogTheme.colors.secondaryText, style = MaterialTheme.typography.bodySmall)
            }
            // The arrow has a null content description because the card already announces the
            // title.
            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = BabyLogTheme.colors.secondaryText)
        }
    }
}
