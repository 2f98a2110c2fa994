/*
 * Renders one lazy-list item holding the selected day's date-only entries for all babies in the
 * together view. Each entry in the presentation's dateOnly list becomes a dashed outline tinted by
 * its care category, with a category kicker and a scoped event card inside. Permission checks and
 * the edit, copy and delete actions go through shared helpers, which get the captured session,
 * state, lookup maps and mutable targets. The view action writes the read-only detail target
 * directly.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.together.TogetherAllDayPresentation
import com.briteto.babylog.cloud.together.TogetherSession
import com.briteto.babylog.cloud.together.TogetherTimelineUiState
import com.briteto.babylog.cloud.together.TogetherUiState
import com.briteto.babylog.ui.CategoryKicker

import java.time.LocalDate
import java.time.ZoneId

import kotlin.Pair

/** Lazy list item listing the day's date-only events of every baby as scoped event cards. */
internal class TogetherTimelineItemContent(
    private val allView: TogetherAllDayPresentation,
    private val displayNames: Map<String, String>,
    private val selectedDay: LocalDate,
    private val zone: ZoneId,
    private val togetherState: TogetherUiState,
    private val uiStateDelegate: State<TogetherTimelineUiState>,
    private val session: TogetherSession,
    private val babiesById: Map<String, CloudBaby>,
    private val readOnlyDetailTarget: MutableState<Pair<String, CloudEvent>?>,
    private val scopedLaunchNonce: MutableState<Long>,
    private val scopedEditorRequest: MutableState<TogetherScopedEditorRequest?>,
    private val deletingTarget: MutableState<Pair<String, CloudEvent>?>
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope
    ) {
        // When dateOnly is empty, only this padded column is composed.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Entries keep the presentation's order. A baby ID missing from displayNames gives an
            // empty name, so the kicker starts with the separator and the card subtitle is blank.
            allView.dateOnly.forEach { td ->
                val baby = displayNames[td.babyId].orEmpty()
                // The category sets the colour of this entry's dashed outline; the kicker derives
                // the category again from the same event.
                val tint = td.event.careCategory()
                Column(
                    modifier = Modifier
                        .dashedCareOutline(tint)
                        .padding(8.dp)
                ) {
                    // For display name N and title T, the label reads N, then the fixed day-item
                    // marker, then T, joined by middle dots.
                    CategoryKicker(
                        label = "$baby · 当天事项 · ${td.event.displayTitle()}",
                        category = td.event.careCategory()
                    )
                    // The permission checks and the edit, delete and copy callbacks get the raw
                    // baby ID, and copy also gets the selected day and zone. The view callback
                    // instead pairs the display name with the event.
                    TogetherScopedEventCard(
                        title = td.event.displayTitle(),
                        subtitle = baby,
                        event = td.event,
                        date = selectedDay,
                        zoneId = zone,
                        canEdit = canEdit(togetherState, session, uiStateDelegate, babiesById, td.babyId, td.event),
                        canCopy = canCopy(togetherState, uiStateDelegate, babiesById, td.babyId, td.event),
                        onEdit = {
                            openEdit(displayNames, togetherState, session, uiStateDelegate, babiesById, readOnlyDetailTarget, scopedLaunchNonce, scopedEditorRequest, td.babyId, td.event)
                        },
                        onDelete = { requestDelete(togetherState, session, uiStateDelegate, babiesById, deletingTarget, td.babyId, td.event) },
                        onCopy = {
                            openCopy(togetherState, selectedDay, zone, uiStateDelegate, babiesById, scopedLaunchNonce, scopedEditorRequest, td.babyId, td.event)
                        },
                        onView = { readOnlyDetailTarget.value = baby to td.event },
                    )
                }
            }
        }
    }
}
