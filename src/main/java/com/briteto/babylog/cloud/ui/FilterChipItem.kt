/*
 * Renders the filter chip at one lazy-list index, marked selected when it equals the current
 * filter. A click writes that filter's name into the shared filterName state.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.briteto.babylog.ui.CategoryChip

internal class FilterChipItem(
    private val items: List<TimelineFilter>,
    private val selectedFilter: TimelineFilter,
    private val filterName: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this lookup throws.
        val filter = items[index]
        // The click lambda is remembered by filterName and filter ordinal, so recompositions keep
        // the same instance until either one changes.
        CategoryChip(
            label = filter.label,
            category = filter.category,
            selected = filter == selectedFilter,
            onClick = remember(filterName, filter.ordinal) {
                { filterName.value = filter.name }
            },
            modifier = Modifier.testTag(filter.tag),
        )
    }
}
