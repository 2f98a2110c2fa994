/*
 * Records the observed tab and dismisses the current snackbar on the ME tab, or on any tab change
 * while together mode is active.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.briteto.babylog.cloud.together.TogetherUiState

internal suspend fun cloudWorkspaceTabEffect(
    tab: AppTab,
    snackbar: SnackbarHostState,
    lastObservedTab: MutableState<AppTab>,
    togetherState: State<TogetherUiState>
) {
    val tabChanged = tab != lastObservedTab.value
    // Stored after tabChanged is computed, so the next run compares against this tab.
    lastObservedTab.value = tab
    if (tab == AppTab.ME || (tabChanged && togetherState.value.active)) {
        // A snackbar whose action label equals that literal stays visible.
        snackbar.currentSnackbarData
            ?.takeIf { it.visuals.actionLabel != "撤销" }
            ?.dismiss()
    }
}
