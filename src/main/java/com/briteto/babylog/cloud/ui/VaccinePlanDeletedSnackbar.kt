package com.briteto.babylog.cloud.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import com.briteto.babylog.cloud.growth.FreeGrowthController
import com.briteto.babylog.cloud.growth.VaccinePlan
import kotlinx.coroutines.flow.first

/**
 * Once [plan]'s deletion has finished, offers its undo as the timeline does; the action restores the
 * deleted plan. A deletion that failed or was not started offers nothing.
 */
internal suspend fun vaccinePlanDeletedSnackbar(snackbar: SnackbarHostState, controller: FreeGrowthController, plan: VaccinePlan) {
    val deleted = controller.plans.first { !it.loading }.deleted?.takeIf { it.id == plan.id } ?: return
    // Dismiss the visible snackbar so this one shows now rather than queueing.
    snackbar.currentSnackbarData?.dismiss()
    if (snackbar.showSnackbar("已删除接种安排", "撤销", true, SnackbarDuration.Long) == SnackbarResult.ActionPerformed) {
        controller.restorePlan(deleted)
    }
}
