/*
 * Lays out the vaccine screen body as one scrolling column. It starts with a two-tab capsule
 * selector bound to the caller's sectionState, then shows either the plans panel or the
 * vaccination records list. A tap writes the new index straight into sectionState, and the next
 * recomposition picks the branch. Plan and record data arrive with separate loading and error
 * flags, so each tab reports its own status.
 */
package com.briteto.babylog.cloud.growth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.ui.BannerTone
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.CapsuleSelector
import com.briteto.babylog.ui.EmptyState
import com.briteto.babylog.ui.SettingsGroup
import com.briteto.babylog.ui.StatusBanner

@Composable
internal fun VaccinePageRefreshableContent(
    boxScope: BoxScope,
    sectionState: MutableIntState,
    plans: List<VaccinePlan>,
    loading: Boolean,
    error: String?,
    canManage: Boolean,
    canRecord: Boolean,
    onRefresh: () -> Unit,
    onCreate: (String) -> Unit,
    onEdit: (VaccinePlan) -> Unit,
    onDelete: (VaccinePlan) -> Unit,
    onRecord: (VaccinePlan) -> Unit,
    recordsLoading: Boolean,
    recordsError: String?,
    records: List<CloudEvent>,
    onEditRecord: (CloudEvent) -> Unit
) {
    // The scroll state is remembered once at this level, so both tabs share one scroll offset
    // rather than keeping one each.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The order of these labels sets the indices. Index 0 is the plans tab and index 1 is the
        // records tab, and the test tags must follow the same order.
        val sections = listOf("接种安排", "已接种")
        CapsuleSelector(
            sections,
            sectionState.intValue,
            { sectionState.intValue = it },
            testTags = listOf("vaccine-section-plans", "vaccine-section-records")
        )
        // Section 0 shows the plans, any other index the recorded vaccinations
        if (sectionState.intValue == 0) {
            // The plan flags and all plan callbacks are passed through unchanged, and no records
            // state is used in this branch.
            VaccinePlansPanel(plans, loading, error, canManage, canRecord,
                onRefresh, onCreate, onEdit, onDelete, onRecord)
        } else {
            // The progress bar sits above any rows already loaded, so a reload keeps the existing
            // list visible.
            if (recordsLoading) {
                LinearProgressIndicator(Modifier.fillMaxWidth().testTag("vaccine-records-loading"))
            }
            // Retry calls onRefresh, the same callback the pull-to-refresh gesture uses.
            recordsError?.let {
                StatusBanner(it, Modifier.testTag("vaccine-records-error"), BannerTone.ERROR, actionLabel = "重试", onAction = onRefresh)
            }
            // The empty state appears only when no load is running and no error is shown. For
            // example, an empty list while recordsLoading is true shows just the progress bar.
            if (records.isEmpty() && !recordsLoading && recordsError == null) {
                EmptyState("还没有接种记录", subtitle = "只记录门诊已确认的接种信息。", category = CareCategory.VACCINE)
            }
            // The group is emitted even when the list is empty.
            SettingsGroup {
                VaccineRecordRows(records, onEditRecord)
            }
            Text("记录仅供回看，具体接种程序以门诊为准。",
                style = MaterialTheme.typography.bodySmall)
        }
    }
}
