/*
 * Renders one padded column inside a lazy list item, with a card for each date-only event in the
 * selected day's projection. Each card is outlined and labelled by the event's care category. Its
 * edit, delete and copy callbacks go to the shared openEdit, requestDelete and openCopy helpers,
 * together with the MutableState holders this class carries. Viewing writes the target's name and
 * the event into readOnlyDetailTarget. Edit and copy availability are worked out again for each
 * event through canEdit and canCopy.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.together.TogetherSession
import com.briteto.babylog.cloud.together.TogetherSingleDayPresentation
import com.briteto.babylog.cloud.together.TogetherTimelineUiState
import com.briteto.babylog.cloud.together.TogetherUiState
import com.briteto.babylog.ui.CategoryKicker
import java.time.LocalDate
import java.time.ZoneId

/**
 * Plain values such as selectedDay, zone and session are fixed for the life of an instance; only
 * the State and MutableState fields reflect later updates.
 */
internal class TogetherTimelineDayItem(
    private val singleView: TogetherSingleDayPresentation,
    private val targetBabyId: String,
    private val targetName: String,
    private val selectedDay: LocalDate?,
    private val zone: ZoneId?,
    private val togetherState: TogetherUiState,
    private val uiState: State<TogetherTimelineUiState>,
    private val session: TogetherSession?,
    private val babiesById: Map<String, CloudBaby>,
    private val readOnlyDetailTarget: MutableState<Pair<String, CloudEvent>?>,
    private val displayNames: Map<String, String>,
    private val scopedLaunchNonce: MutableState<Long>,
    private val scopedEditorRequest: MutableState<TogetherScopedEditorRequest?>,
    private val deletingTarget: MutableState<Pair<String, CloudEvent>?>,
) {

    /**
     * Declared as an operator so a caller can invoke the instance directly with the current lazy
     * item scope.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // When the projection has no date-only events, the column is still emitted: empty, but
        // keeping its 16dp padding.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Events that only carry a date (no time of day) for the selected day
            singleView.projection.dateOnly.forEach { ev ->
                Column(
                    modifier = Modifier
                        .dashedCareOutline(ev.careCategory())
                        .padding(8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The kicker repeats the event title after a fixed caption and takes the same
                    // care category as the dashed outline around it.
                    CategoryKicker(
                        label = "当天事项 · ${ev.displayTitle()}",
                        category = ev.careCategory(),
                    )
                    // selectedDay and zone are nullable in the constructor but force-unwrapped
                    // here, so this item may be built without them only while there are no
                    // date-only events. The first such event would throw.
                    val day = selectedDay!!
                    val dayZone = zone!!
                    // session!! sets the same precondition for canEdit. openCopy later receives
                    // the same unwrapped day and zone that were used to draw this card.
                    TogetherScopedEventCard(
                        title = ev.displayTitle(),
                        subtitle = targetName,
                        event = ev,
                        date = day,
                        zoneId = dayZone,
                        canEdit = canEdit(togetherState, session!!, uiState, babiesById, targetBabyId, ev),
                        canCopy = canCopy(togetherState, uiState, babiesById, targetBabyId, ev),
                        onEdit = {
                            openEdit(displayNames, togetherState, session, uiState, babiesById, readOnlyDetailTarget, scopedLaunchNonce, scopedEditorRequest, targetBabyId, ev)
                        },
                        onDelete = { requestDelete(togetherState, session, uiState, babiesById, deletingTarget, targetBabyId, ev) },
                        onCopy = {
                            openCopy(togetherState, day, dayZone, uiState, babiesById, scopedLaunchNonce, scopedEditorRequest, targetBabyId, ev)
                        },
                        onView = { readOnlyDetailTarget.value = targetName to ev },
                    )
                }
            }
        }
    }
}
