/*
 * Small composables for the milestone library screen: loading and error rows, label helpers, a
 * progress card, the search and category header, an empty state and a project card. None of them
 * keeps state; each renders what it is passed and forwards taps to callbacks. The header and cards
 * read the milestone tone and the secondary text color from the theme. The project card's actions
 * depend on whether the project has events and whether the user can write.
 */
package com.briteto.babylog.cloud.milestones

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.model.GrowthMilestoneCatalog
import com.briteto.babylog.ui.BabyLogCard
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.BannerTone
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.CategoryChip
import com.briteto.babylog.ui.EmptyState
import com.briteto.babylog.ui.StatusBanner

/** The library's list scrolls as any lazy list; the modifier is kept for the screens that ask for it. */
internal fun Modifier.smoothCloudListScroll(): Modifier = this

/**
 * A 20 dp spinner beside the message, 12 dp apart and vertically centered.
 */
@Composable
internal fun CloudLoadingState(message: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(20.dp))
        Text(message, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Always error-toned, and its retry action calls onRetry.
 */
@Composable
internal fun CloudOperationBanner(message: String, onRetry: () -> Unit) {
    StatusBanner(message, tone = BannerTone.ERROR, actionLabel = "重试", onAction = onRetry)
}

/**
 * The content description names the action for screen readers.
 */
@Composable
internal fun addIcon() = Icon(Icons.Rounded.Add, contentDescription = "添加自定义里程碑")

@Composable
internal fun confirmLabel() = Text("关闭")

@Composable
internal fun editLabel() = Text("编辑")

/** Counts cover the records loaded so far; the history page reads the rest. */
@Composable
internal fun MilestoneProgressCard(
    summary: MilestoneLibrarySummary,
    loaded: Boolean,
    loading: Boolean,
    onRefresh: () -> Unit,
    onBrowseHistory: () -> Unit,
) {
    BabyLogCard(surface = BabyLogTheme.colors.tone(CareCategory.MILESTONE).soft) {
        MilestoneLibraryCardContent(summary)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Shown only until records are loaded, and disabled while loading so a second read
            // cannot start in the meantime.
            if (!loaded) TextButton(onRefresh, enabled = !loading) { Text("读取记录") }
            // The history button stays available whether or not records are loaded.
            TextButton(onBrowseHistory, Modifier.testTag("milestone-browse-history")) { Text("查看完整历史") }
        }
    }
}

/**
 * Lets callers that hold the whole library data reuse the summary text.
 */
@Composable
internal fun ColumnScope.MilestoneLibraryCardContent(data: MilestoneLibraryData) = MilestoneLibraryCardContent(data.summary)

@Composable
private fun MilestoneLibraryCardContent(summary: MilestoneLibrarySummary) {
    // Reads as recorded templates over the total count of common templates, for example 5/40.
    Text("已记录 ${summary.recordedTemplates}/${summary.templateCount} 个常见里程碑", style = MaterialTheme.typography.titleMedium)
    Text(
        "共 ${summary.recordedProjects} 个项目，涵盖 ${summary.recordedCategories} 个方面。每个宝宝都有自己的节奏。",
        color = BabyLogTheme.colors.secondaryText,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
internal fun MilestoneLibraryHeader(
    query: String,
    visibleCount: Int,
    templateCount: Int,
    progressPercent: Int,
    canWrite: Boolean,
    onQueryChange: (String) -> Unit,
    category: String?,
    categories: List<Pair<String, String>>,
    onCategoryChange: (String?) -> Unit,
    onAdd: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The field shows query as passed in, so typed text only appears once the caller stores
        // what onQueryChange delivers.
        OutlinedTextField(query, onQueryChange, Modifier.fillMaxWidth().testTag("milestone-search"), label = { Text("搜索") }, singleLine = true)
        // The chip row scrolls sideways so a long category list still fits.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A null category means no filter, so "全部" is selected only then.
            CategoryChip("全部", CareCategory.MILESTONE, category == null, { onCategoryChange(null) }, showIcon = false)
            // Each pair is a key followed by a label, and a chip is selected when its key equals
            // category.
            categories.forEach { (key, label) -> CategoryChip(label, CareCategory.MILESTONE, category == key, { onCategoryChange(key) }, showIcon = false) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the text take the remaining width, which keeps the add button at the
            // row's end.
            Text(
                "显示 $visibleCount 项 · 常见里程碑 $templateCount 项，已记录 $progressPercent%",
                Modifier.weight(1f),
                color = BabyLogTheme.colors.secondaryText,
                style = MaterialTheme.typography.bodySmall,
            )
            if (canWrite) TextButton(onAdd, Modifier.testTag("milestone-add")) { Text("自定义") }
        }
    }
}

@Composable
internal fun MilestoneEmptyState(filtered: Boolean) {
    // The filtered flag chooses between a no-match message and a first-use message.
    EmptyState(
        title = if (filtered) "没有符合当前筛选的项目" else "还没有里程碑",
        subtitle = if (filtered) "可调整搜索或分类。" else "记录已经发生的成长与家庭纪念。",
        category = CareCategory.MILESTONE,
    )
}

/** Recorded projects open their history; unrecorded ones offer Add to writers. */
@Composable
internal fun MilestoneProjectCard(
    project: MilestoneProject,
    expected: Boolean,
    canWrite: Boolean,
    onOpen: () -> Unit,
    onAdd: () -> Unit,
) {
    // onClick is null for a project with no events, so only recorded projects pass onOpen.
    BabyLogCard(
        modifier = Modifier.testTag("milestone-project-${project.id}"),
        onClick = onOpen.takeIf { project.events.isNotEmpty() },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(project.title, style = MaterialTheme.typography.titleSmall)
                // The parts are joined with " · ", and listOfNotNull drops the missing "常见". For
                // example, an unexpected project with no catalog category and no events reads "自定义
                // · 未记录".
                Text(
                    listOfNotNull(
                        GrowthMilestoneCatalog.categoryLabel(project.category) ?: "自定义",
                        if (project.events.isEmpty()) "未记录" else "已记录 ${project.events.size} 次",
                        "常见".takeIf { expected },
                    ).joinToString(" · "),
                    color = BabyLogTheme.colors.secondaryText,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Only writers see the record button, and only on unrecorded projects; recorded
            // projects are reached through the card click.
            if (canWrite && project.events.isEmpty()) TextButton(onAdd, Modifier.testTag("milestone-add-${project.id}")) { Text("记录") }
        }
    }
}
