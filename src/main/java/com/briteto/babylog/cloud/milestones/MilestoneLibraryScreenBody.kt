/*
 * Wraps the milestone library content in a pull-to-refresh container and passes every argument
 * through, so the content reads and writes the same query, category and opened-project state
 * objects the caller holds.
 */
package com.briteto.babylog.cloud.milestones

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.GrowthMilestonePreset
import com.briteto.babylog.ui.RefreshableBox

/**
 * Being a ColumnScope extension, it can only be called inside a Column.
 */
@Composable
fun ColumnScope.MilestoneLibraryScreenBody(
    baby: CloudBaby,
    loading: Boolean,
    error: String,
    data: MilestoneLibraryData,
    canWrite: Boolean,
    query: MutableState<String>,
    category: MutableState<String?>,
    opened: MutableState<MilestoneProject?>,
    onRefresh: () -> Unit,
    onAdd: (GrowthMilestonePreset) -> Unit,
    onBrowseHistory: () -> Unit,
    historyComplete: Boolean,
    projects: List<MilestoneProject>,
) {
    // The refresh indicator and the content share one loading flag and one refresh callback.
    RefreshableBox(
        refreshing = loading,
        onRefresh = onRefresh,
        modifier = Modifier.fillMaxSize()
    ) {
        // ifBlank turns an empty or whitespace-only error such as "  " into null, so the content
        // gets null rather than a blank message.
        MilestoneLibraryContent(
            baby = baby,
            loading = loading,
            error = error.ifBlank { null },
            data = data,
            canWrite = canWrite,
            queryState = query,
            categoryState = category,
            openedState = opened,
            onRefresh = onRefresh,
            onAdd = onAdd,
            onBrowseHistory = onBrowseHistory,
            historyComplete = historyComplete,
            projects = projects
        )
    }
}
