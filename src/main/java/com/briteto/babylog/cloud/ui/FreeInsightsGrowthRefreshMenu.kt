/*
 * Adds the growth section's page menu, shown only while sectionState is "growth". Refresh reloads
 * growth history alone and is disabled while a history load is running. Each item first closes the
 * menu, then either sets growthPageState to a sub-page name or sets the separate age-details flag.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.briteto.babylog.cloud.growth.FreeGrowthController
import com.briteto.babylog.cloud.growth.GrowthHistoryUiState
import com.briteto.babylog.ui.PageRefreshMenu

@Composable
internal fun FreeInsightsGrowthRefreshMenu(
    controller: FreeGrowthController,
    sectionState: MutableState<String>,
    historyState: State<GrowthHistoryUiState>,
    growthPageState: MutableState<String>,
    ageDetailsState: MutableState<Boolean>,
) {
    // Any other section value returns early, so no menu is emitted.
    if (sectionState.value != "growth") return
    // Only history is reloaded here. Plans are not reloaded, unlike the refresh on the baseline
    // screen.
    PageRefreshMenu(
        title = "成长",
        onRefresh = {
            controller.loadHistory()
        },
        refreshTag = "growth-refresh",
        refreshEnabled = !historyState.value.loading,
    ) { closeMenu ->
        DropdownMenuItem(
            modifier = Modifier.testTag("growth-open-history"),
            text = { Text("历史记录") },
            onClick = {
                closeMenu()
                growthPageState.value = "history"
            },
        )
        // "baseline" is the page value that leads to the baseline completion screen, whose back
        // action resets it to "overview".
        DropdownMenuItem(
            modifier = Modifier.testTag("growth-open-baseline"),
            text = { Text("成长基线") },
            onClick = {
                closeMenu()
                growthPageState.value = "baseline"
            },
        )
        DropdownMenuItem(
            modifier = Modifier.testTag("growth-open-milestones"),
            text = { Text("里程碑") },
            onClick = {
                closeMenu()
                growthPageState.value = "milestones"
            },
        )
        // This item leaves growthPageState unchanged and only sets ageDetailsState to true. The
        // menu never sets that flag back to false.
        DropdownMenuItem(
            modifier = Modifier.testTag("growth-age-details"),
            text = { Text("月龄详情") },
            onClick = {
                closeMenu()
                ageDetailsState.value = true
            },
        )
    }
}
