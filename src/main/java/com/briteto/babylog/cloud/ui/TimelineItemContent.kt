/*
 * Draws one timeline group as a lazy list item: invoke looks the group up by index and passes it,
 * with the shared state, view model, actions and selected day, to TimelineGroupCard inside padded
 * Box.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.model.CloudState
import java.time.LocalDate

/** Renders the timeline group at the given index as a padded card. */
internal class TimelineItemContent(
    private val items: List<TimelineGroup>,
    private val state: CloudState,
    private val model: CloudViewModel,
    private val actions: RecordActions,
    private val selectedDay: LocalDate?
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items, or this throws IndexOutOfBoundsException.
        val item = items[index]
        Box(
            Modifier.padding(start = 4.dp, end = 16.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // selectedDay must be non-null here; a null value throws NullPointerException.
            TimelineGroupCard(item, state, model, actions, selectedDay!!)
        }
    }
}
