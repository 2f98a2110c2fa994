/*
 * Shows one page of growth history as a scrolling column. From top to bottom it draws a progress
 * bar while loading, an error banner whose retry calls onRefresh, a note when the page is empty,
 * the records, and finally buttons to move to a newer or older page. When recordType is
 * "measurement", the records come from data.measurements as cards. For any other type, they come
 * from events filtered by that type.
 */
package com.briteto.babylog.cloud.growth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.ui.BabyLogSpacing
import com.briteto.babylog.ui.BannerTone
import com.briteto.babylog.ui.StatusBanner

/**
 * The caller owns selected. This function only writes to it, when a measurement card that cannot
 * be edited is tapped.
 */
@Composable
internal fun GrowthHistoryBrowserRefreshableContent(loading: Boolean, error: String?, events: List<CloudEvent>, recordType: String, data: GrowthOverviewData, onRefresh: () -> Unit, canEdit: (CloudEvent) -> Boolean, onEdit: (CloudEvent) -> Unit, selected: androidx.compose.runtime.MutableState<GrowthMeasurement?>, baby: CloudBaby, hasNewer: Boolean, onNewer: () -> Unit, hasOlder: Boolean, onOlder: () -> Unit, ) {
                    Column(
                        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(BabyLogSpacing.page).testTag("growth-history"),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        if (loading) {
                            LinearProgressIndicator(Modifier.fillMaxWidth())
                        }
                        error?.let { StatusBanner(it, tone = BannerTone.ERROR, actionLabel = "重试", onAction = onRefresh) }
                        // The empty note waits until loading is false, so it does not show during
                        // a fetch. It checks events even in measurement mode, where the cards come
                        // from data.measurements instead.
                        if (!loading && events.isEmpty()) Text("这一页没有成长记录。")
                        if (recordType == "measurement") {
                            // Editable points open the editor; the rest only become the selected point.
                            data.measurements.forEach { measurement -> val measurementCanEdit = canEdit(measurement.event); MeasurementPointCard(measurement, measurementCanEdit) { if (canEdit(measurement.event)) onEdit(measurement.event) else selected.value = measurement } }
                        } else {
                            // Rows for events that cannot be edited do nothing when tapped. The
                            // baby's "gender" text from its raw data is passed to every row.
                            events.filter { it.type == recordType }.forEach { event -> GrowthHistoryRow(event, null, baby.raw.text("gender"), true, true) { if (canEdit(event)) onEdit(event) } }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // A button is enabled only when there is a page in that direction and
                            // no load is running. For example, hasNewer true with loading true
                            // gives a disabled button.
                            OutlinedButton(onNewer, Modifier.testTag("growth-history-newer"), enabled = hasNewer && !loading) { Text("较新一页") }
                            OutlinedButton(onOlder, Modifier.testTag("growth-history-older"), enabled = hasOlder && !loading) { Text("较早一页") }
                        }
                    }
                }
