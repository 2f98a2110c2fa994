/*
 * Draws the filter chip for one index of a fixed filter list. The chip whose filter equals the
 * normalized category is marked selected, and a click sends that filter's name to the timeline
 * controller. Each chip carries its filter's tag as a test tag.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.briteto.babylog.cloud.together.TogetherTimelineController
import com.briteto.babylog.ui.CategoryChip

private class TogetherTimelineFilterItem(
    private val items: List<TimelineFilter>,
    private val normalizedCategory: TimelineFilter,
    private val timelineController: TogetherTimelineController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or List.get throws.
        val filter = items[i]
        // Selection is decided by equals, so only a filter equal to normalizedCategory is
        // highlighted, and clicking selects that filter alone.
        CategoryChip(
            label = filter.label,
            category = filter.category,
            selected = filter == normalizedCategory,
            // Click handler is kept across recompositions for the same controller and filter.
            onClick = remember(timelineController, filter) { { timelineController.selectSingleCategoryFilter(filter.name) } },
            modifier = Modifier.testTag(filter.tag),
        )
    }
}
