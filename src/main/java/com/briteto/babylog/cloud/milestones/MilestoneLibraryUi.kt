/*
 * Shows a baby's milestone library as a filterable list, with a detail dialog listing the events
 * recorded for a chosen project. The library is built once per baby and event list, and every
 * recomposition narrows it through MilestoneLibrary.filtered using the saved query, category,
 * recorded and stage filters plus the baby's age in months. Add actions pass either no preset (a
 * custom milestone) or the project's preset to onAdd. Opening a project stores it in detail, which
 * drives the dialog, and editing an event closes the dialog before handing the event to onEdit.
 */
package com.briteto.babylog.cloud.milestones

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.growth.GrowthPresentation
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.GrowthMilestonePreset
import com.briteto.babylog.cloud.model.parseCloudBirthDate
import com.briteto.babylog.ui.PageRefreshMenu
import com.briteto.babylog.ui.SubpageScaffold
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * 里程碑库页面：按关键词、分类、记录状态与阶段筛选里程碑项目，点开项目可查看和编辑已记录事件。
 */
@Composable
fun MilestoneLibraryScreen(
    baby: CloudBaby,
    events: List<CloudEvent>,
    loaded: Boolean,
    loading: Boolean,
    error: String,
    canWrite: Boolean,
    canEdit: (CloudEvent) -> Boolean,
    onAdd: (GrowthMilestonePreset?) -> Unit,
    onEdit: (CloudEvent) -> Unit,
    onRefresh: () -> Unit,
    onBrowseHistory: () -> Unit,
    onBack: () -> Unit
) {
    // Rebuilt only when the baby id or the events list changes, so typing in the search box or
    // switching filters reuses the same library.
    val library = remember(baby.id, events) {
        MilestoneLibrary.build(baby.id, events)
    }
    // 出生日期无法解析时按 0 月龄处理
    val ageMonths = runCatching {
        // MONTHS.between counts whole months only, and a birth date in the future gives a negative
        // count, for example -3, which is then raised to 0.
        ChronoUnit.MONTHS.between(parseCloudBirthDate(baby.birthDate), LocalDate.now())
            .toInt()
            .coerceAtLeast(0)
    }.getOrDefault(0)
    // Saved across configuration changes and keyed by baby id, so switching to another baby resets
    // the search text and all filters to their defaults.
    var query by rememberSaveable(baby.id) { mutableStateOf("") }
    var category by rememberSaveable(baby.id) { mutableStateOf<String?>(null) }
    var recordedFilter by rememberSaveable(baby.id) {
        mutableStateOf(MilestoneRecordedFilter.ALL)
    }
    var stageFilter by rememberSaveable(baby.id) { mutableStateOf(MilestoneStageFilter.ALL) }
    // Keyed on events as well as baby id, so a refresh that delivers a new list clears the open
    // dialog instead of showing a stale project snapshot.
    var detail by remember(baby.id, events) { mutableStateOf<MilestoneProject?>(null) }
    // Not remembered, so it is recomputed on every recomposition from the cached library and the
    // current filter values.
    val visible = MilestoneLibrary.filtered(
        library,
        ageMonths,
        query,
        category,
        recordedFilter,
        stageFilter
    )
    SubpageScaffold(
        title = "里程碑",
        onBack = onBack,
        scrollable = false,
        actions = {
            if (canWrite) {
                // Shown only to users who can write, and passes a null preset to start a custom
                // milestone rather than one from the library.
                IconButton(
                    onClick = { onAdd(null) },
                    modifier = Modifier
                        .size(48.dp)
                        .testTag("milestone-add-custom")
                ) { addIcon() }
            }
            PageRefreshMenu(
                title = "里程碑",
                onRefresh = onRefresh,
                refreshTag = "milestone-refresh",
                refreshEnabled = !loading
            )
        }
    ) {
        // Only the first matching branch renders, so while the first load is pending the error
        // banner is hidden. The list below is drawn in every case.
        when {
            loading && !loaded -> CloudLoadingState("正在读取里程碑")
            error.isNotBlank() -> CloudOperationBanner(error) { onRefresh() }
        }
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .smoothCloudListScroll(),
            contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(11.dp)
        ) {
            item {
                MilestoneProgressCard(
                    summary = library.summary,
                    loaded = loaded,
                    loading = loading,
                    onRefresh = onRefresh,
                    onBrowseHistory = onBrowseHistory
                )
            }
            item {
                MilestoneLibraryHeader(
                    query = query,
                    visibleCount = visible.size,
                    templateCount = library.summary.templateCount,
                    progressPercent = library.summary.progressPercent,
                    canWrite = canWrite,
                    onQueryChange = { query = it },
                    category = category,
                    categories = library.categories,
                    onCategoryChange = { category = it },
                    onAdd = { onAdd(null) }
                )
            }
            // The empty state waits for a completed load, so an empty list during the first fetch
            // shows no message. Its flag is true only for a search text or category, not for the
            // recorded or stage filters.
            if (loaded && visible.isEmpty()) {
                item {
                    MilestoneEmptyState(
                        query.isNotBlank() ||
                            category != null
                    )
                }
            } else {
                // Keying items by project id keeps each card's identity and scroll position stable
                // while filters add or remove projects.
                items(
                    visible,
                    key = { it.id },
                    contentType = { "milestone-project" }
                ) { project ->
                    MilestoneProjectCard(
                        project = project,
                        expected = library.expectedIds.contains(project.id),
                        canWrite = canWrite,
                        onOpen = { detail = project },
                        onAdd = { onAdd(project.preset) }
                    )
                }
            }
        }
    }
    // Declared outside the scaffold content so the dialog overlays the whole page while detail is
    // non-null.
    detail?.let { project ->
        AlertDialog(
            onDismissRequest = { detail = null },
            confirmButton = {
                TextButton(onClick = { detail = null }) { confirmLabel() }
            },
            title = { Text(project.title) },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    project.events.forEach { event ->
                        Text(GrowthPresentation.dateText(event))
                        // Each event gets its own edit button only when canEdit allows it, and the
                        // click clears detail first so the dialog is closed before onEdit
                        // navigates away.
                        if (canEdit(event)) {
                            TextButton(
                                onClick = {
                                    detail = null
                                    onEdit(event)
                                },
                                modifier = Modifier.testTag("milestone-edit-${event.id}")
                            ) { editLabel() }
                        }
                    }
                }
            }
        )
    }
}
