/*
 * Turns one timeline group in a lazy list into a TogetherScopedGroupCard for the scoped baby. The
 * card's checks and actions are bound to the State-reading overloads of canEdit, canCopy,
 * openEdit, openCopy and requestDelete. Those functions write their results into the MutableState
 * holders passed in here, so the owning screen opens the editor, the delete confirmation or the
 * read-only view in response.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.together.TogetherTimelineUiState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.together.TogetherSession
import com.briteto.babylog.cloud.together.TogetherUiState

import java.time.LocalDate
import java.time.ZoneId

/**
 * groupIndex must lie inside items, or the lookup throws. The uiState holder itself is handed on,
 * not its value, so each check reads the timeline state as it is at the moment of a tap rather
 * than at composition.
 */
@Composable
fun LazyItemScope.TogetherScopedGroupItem(
    items: List<TimelineGroup>,
    groupIndex: Int,
    targetBabyId: String,
    targetName: String,
    selectedDay: LocalDate?,
    zone: ZoneId?,
    togetherState: TogetherUiState,
    uiState: State<TogetherTimelineUiState>,
    session: TogetherSession,
    babiesById: Map<String, CloudBaby>,
    readOnlyDetailTarget: MutableState<Pair<String, CloudEvent>?>,
    displayNames: Map<String, String>,
    scopedLaunchNonce: MutableState<Long>,
    scopedEditorRequest: MutableState<TogetherScopedEditorRequest?>,
    deletingTarget: MutableState<Pair<String, CloudEvent>?>,
) {
    val group = items[groupIndex]
    // A read-only view opened from the card shows targetName. An edit that openEdit blocks instead
    // takes the name from displayNames for targetBabyId, which must hold that id.
    Box(
        modifier = Modifier.padding(start = 4.dp, end = 16.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // selectedDay and zone must be non-null when a group is shown; the !! throws otherwise.
        TogetherScopedGroupCard(
            babyId = targetBabyId,
            babyName = targetName,
            group = group,
            selectedDay = selectedDay!!,
            zone = zone!!,
            canEditEvent = { event -> canEdit(togetherState, session, uiState, babiesById, targetBabyId, event) },
            canCopyEvent = { event -> canCopy(togetherState, uiState, babiesById, targetBabyId, event) },
            onEdit = { event ->
                openEdit(displayNames, togetherState, session, uiState, babiesById, readOnlyDetailTarget, scopedLaunchNonce, scopedEditorRequest, targetBabyId, event)
            },
            onDelete = { event -> requestDelete(togetherState, session, uiState, babiesById, deletingTarget, targetBabyId, event) },
            onCopy = { event ->
                openCopy(togetherState, selectedDay, zone, uiState, babiesById, scopedLaunchNonce, scopedEditorRequest, targetBabyId, event)
            },
            onViewReadOnly = { event -> readOnlyDetailTarget.value = targetName to event },
        )
    }
}
