/*
 * Wraps the vaccine page body in a pull-to-refresh container and forwards every argument
 * unchanged. sectionLoading drives only the refresh indicator and is kept apart from the plan and
 * record loading flags. onRefresh serves both the pull gesture and the retry action in the records
 * error banner.
 */
package com.briteto.babylog.cloud.growth

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.ui.RefreshableBox

@Composable
internal fun VaccinePageSubpageContent(
    subpageScope: ColumnScope,
    sectionLoading: Boolean,
    onRefresh: () -> Unit,
    sectionState: MutableIntState,
    plans: List<VaccinePlan>,
    loading: Boolean,
    error: String?,
    canManage: Boolean,
    canRecord: Boolean,
    onCreate: (String) -> Unit,
    onEdit: (VaccinePlan) -> Unit,
    onDelete: (VaccinePlan) -> Unit,
    onRecord: (VaccinePlan) -> Unit,
    recordsLoading: Boolean,
    recordsError: String?,
    records: List<CloudEvent>,
    onEditRecord: (CloudEvent) -> Unit
) {
    RefreshableBox(sectionLoading, onRefresh, Modifier.fillMaxSize()) {
        // The RefreshableBox content receiver is passed on as the BoxScope argument.
        VaccinePageRefreshableContent(
            this,
            sectionState,
            plans,
            loading,
            error,
            canManage,
            canRecord,
            onRefresh,
            onCreate,
            onEdit,
            onDelete,
            onRecord,
            recordsLoading,
            recordsError,
            records,
            onEditRecord
        )
    }
}
