/*
 * Shows a banner noting the timeline is viewing older records; its action returns the model to the
 * latest timeline.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.ui.StatusBanner

@Composable
fun HistoricalRecordsBanner(
    state: CloudState,
    model: CloudViewModel
) {
    // The action button is disabled while the state is loading, so a return cannot start during a
    // load.
    StatusBanner(
        message = "时间轴正在查看较早的记录，主页状态暂不显示。",
        modifier = Modifier.testTag("home-historical"),
        actionLabel = "回到最新记录",
        actionEnabled = !state.loading,
        onAction = model::returnToLatestTimeline
    )
}
