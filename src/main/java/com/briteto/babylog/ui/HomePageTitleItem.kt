/*
 * List item showing a page title built from the baby's name.
 */
package com.briteto.babylog.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class HomePageTitleItem(
    private val state: LocalState,
    private val standalone: Boolean
) {
    /**
     * state.baby must be set, or !! throws; standalone puts a local-records label before the
     * subtitle.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) = PageTitle(
        title = "${state.baby!!.name}的每一天",
        subtitle = if (standalone) "本地记录 · 所有变化，都从一次记录开始" else "所有变化，都从一次记录开始",
        padding = PaddingValues(start = 4.dp, top = 16.dp, bottom = 0.dp)
    )
}
