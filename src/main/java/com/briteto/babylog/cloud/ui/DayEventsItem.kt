/*
 * Renders, as one lazy-list item, every date-only event of a day timeline projection inside a
 * dashed outline coloured by its care category. Edit and delete go through the view model with the
 * matching record action, while copy and review call the record actions directly.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.ui.CategoryKicker
import java.time.LocalDate

internal class DayEventsItem(
    private val projection: DayTimelineProjection,
    private val model: CloudViewModel,
    private val state: CloudState,
    private val actions: RecordActions,
    private val selectedDay: LocalDate?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Only the projection's dateOnly events are shown here; an empty list leaves just the
            // padded, empty column.
            for (event in projection.dateOnly) {
                val category = event.careCategory()
                Column(
                    modifier = Modifier
                        .dashedCareOutline(category = category)
                        .padding(8.dp),
                ) {
                    CategoryKicker(
                        label = "当天事项 · ${event.displayTitle()}",
                        category = category,
                    )
                    // Editability comes from model.canReviewTimelineEvent, a check separate from
                    // the state.canWrite and event.editable pair that decides whether a copy
                    // action exists.
                    CloudRecordCard(
                        record = event,
                        editable = model.canReviewTimelineEvent(event, state),
                        onEdit = { model.openTimelineEvent(event, actions.edit) },
                        onDelete = { model.openTimelineEvent(event, actions.delete) },
                        onCopy = if (state.canWrite && event.editable) {
                            {
                                // selectedDay is asserted non-null only when copy is clicked, so a
                                // null day still builds the card but throws on that click.
                                actions.copyOnDay(event, selectedDay!!)
                            }
                        } else {
                            null
                        },
                        onReview = {
                            actions.review(event)
                        },
                        hideConnector = true,
                        statusLabel = timelineStatusLabel(event, state),
                    )
                }
            }
        }
    }
}
