/*
 * Shows the "no records this day" message as a lazy-list item, tinted with the active filter's
 * category or OTHER when the filter has none.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.EmptyState

internal class EmptyDayItem(
    private val filter: TimelineFilter,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        EmptyState(
            title = "这天没有记录",
            subtitle = "选择其他日期查看，或回到主页添加记录。",
            category = filter.category ?: CareCategory.OTHER,
        )
    }
}
