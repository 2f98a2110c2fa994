/*
 * Renders a page refresh menu wired to reload, passing the negation of isInitialLoading as its
 * last argument.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.Composable

import com.briteto.babylog.ui.PageRefreshMenu

@Composable
internal fun EmptyCloudWorkspaceRefreshContent(
    reload: () -> Unit,
    isInitialLoading: Boolean
) {
    PageRefreshMenu(
        "宝宝",
        reload,
        "babies-refresh",
        !isInitialLoading
    )
}
