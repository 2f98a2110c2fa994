/*
 * Renders the milestone library as one vertically scrolling column: a summary card built from
 * data, an optional loading bar, an error banner with retry, and a banner offering full history
 * while not all records are loaded. Search text, selected category and opened project live in
 * caller-owned MutableState, so changes made here write straight back to the caller. Projects are
 * never filtered here; the list arrives ready and is only grouped by category in catalog order.
 * Each row opens its project on tap and can offer an add button for its preset.
 */
package com.briteto.babylog.cloud.milestones

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.GrowthMilestoneCatalog
import com.briteto.babylog.cloud.model.GrowthMilestonePreset
import com.briteto.babylog.ui.BabyLogSpacing
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.BannerTone
import com.briteto.babylog.ui.BabyLogCard
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.CategoryChip
import com.briteto.babylog.ui.SectionHeader
import com.briteto.babylog.ui.SettingsGroup
import com.briteto.babylog.ui.StatusBanner

@Composable internal fun MilestoneLibraryContent(
    loading: Boolean, error: String?, historyComplete: Boolean, onBrowseHistory: () -> Unit,
    queryState: MutableState<String>, projects: List<MilestoneProject>, data: MilestoneLibraryData,
    onRefresh: () -> Unit, categoryState: MutableState<String?>, openedState: MutableState<MilestoneProject?>,
    canWrite: Boolean, onAdd: (GrowthMilestonePreset) -> Unit, baby: CloudBaby,
) {
    // Delegating to the passed-in states means every assignment below updates the caller's state
    // objects rather than local copies.
    var query by queryState
    var category by categoryState
    var opened by openedState
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(BabyLogSpacing.page).testTag("milestone-library"), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        BabyLogCard(surface = BabyLogTheme.colors.tone(CareCategory.MILESTONE).soft) { MilestoneLibraryCardContent(data) }
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let { StatusBanner(it, tone = BannerTone.ERROR, actionLabel = "重试", onAction = onRefresh) }
        if (!historyComplete) StatusBanner("当前仅汇总已加载的记录；更早记录可逐页查看。", actionLabel = "查看完整历史", onAction = onBrowseHistory)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The chip for all categories is selected while category is null, and tapping it
            // clears the category filter.
            CategoryChip("全部", CareCategory.MILESTONE, category == null, { category = null }, showIcon = false)
            // Catalog categories are key and label pairs; a chip is selected when its key equals
            // the current category, and tapping it stores that key.
            GrowthMilestoneCatalog.categories.forEach { (key, label) -> CategoryChip(label, CareCategory.MILESTONE, category == key, { category = key }, showIcon = false) }
        }
        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().testTag("milestone-search"), label = { Text("搜索") }, singleLine = true)
        if (projects.isEmpty()) Text("没有符合当前筛选的项目，可调整搜索或分类。")
        // Groups are ordered by their catalog index, and the custom group uses order.size. A key
        // missing from the catalog gets index -1 and so sorts first: with order [a, b] and groups
        // b, custom and x, the keys are 1, 2 and -1, giving x, b, custom.
        val order = GrowthMilestoneCatalog.categories.map { it.first }
        // Records without a preset are grouped under "custom", which sorts after the catalog categories
        projects.groupBy { if (it.preset != null) it.category else "custom" }.toList().sortedBy { if (it.first == "custom") order.size else order.indexOf(it.first) }.forEach { (groupKey, group) ->
            val groupLabel = if (groupKey == "custom") "其他已记录" else GrowthMilestoneCatalog.categoryLabel(groupKey) ?: "其他"
            // mergeDescendants lets the header and its count read as one accessibility node; the
            // count is the number of projects in the group.
            SectionHeader(groupLabel, Modifier.testTag("milestone-group-$groupKey").semantics(mergeDescendants = true) {}, action = { Text("${group.size}") })
            SettingsGroup {
                group.forEach { project ->
                    val preset = project.preset
                    // Tapping a row stores the project in openedState for the caller.
                    Row(Modifier.fillMaxWidth().clickable { opened = project }, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // When the project has a preset, the preset's title is shown in place of
                        // the project's own title.
                        Text(preset?.title ?: project.title, Modifier.weight(1f))
                        // The add button appears only with write access and a preset, and passes
                        // that preset to onAdd.
                        if (canWrite && preset != null) TextButton({ onAdd(preset) }) { Text("+") }
                    }
                }
            }
        }
    }
}
