/*
 * Places the growth history page inside a RefreshableBox. The box's refresh gesture and the
 * content's retry banner share the same loading flag and onRefresh callback. Every other argument
 * is passed unchanged to GrowthHistoryBrowserRefreshableContent. Because the function is declared
 * on ColumnScope, it can only be called inside a Column, and fillMaxSize lets the box fill the
 * space it is given.
 */
package com.briteto.babylog.cloud.growth

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.ui.RefreshableBox

@Composable
internal fun ColumnScope.GrowthHistoryBrowserSubpageContent(loading: Boolean, onRefresh: () -> Unit, error: String?, events: List<CloudEvent>, recordType: String, data: GrowthOverviewData, canEdit: (CloudEvent) -> Boolean, onEdit: (CloudEvent) -> Unit, selected: androidx.compose.runtime.MutableState<GrowthMeasurement?>, baby: CloudBaby, hasNewer: Boolean, onNewer: () -> Unit, hasOlder: Boolean, onOlder: () -> Unit) {
                RefreshableBox(loading, onRefresh, Modifier.fillMaxSize()) {
                    GrowthHistoryBrowserRefreshableContent(
                        loading = loading,
                        error = error,
                        events = events,
                        recordType = recordType,
                        data = data,
                        onRefresh = onRefresh,
                        canEdit = canEdit,
                        onEdit = onEdit,
                        selected = selected,
                        baby = baby,
                        hasNewer = hasNewer,
                        onNewer = onNewer,
                        hasOlder = hasOlder,
                        onOlder = onOlder,
                    )
                }
            }
