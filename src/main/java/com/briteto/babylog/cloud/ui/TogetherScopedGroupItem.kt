package com.briteto.babylog.cloud.ui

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
 * Renders one timeline group for a single scoped baby. Every card callback goes to a shared
 * handler, bound to this baby's id and the shared editor, detail and delete state.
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
    uiState: State<DayPlanUiState>,
    session: TogetherSession,
    babiesById: Map<String, BabyProfile>,
    readOnlyDetailTarget: MutableState<ScopedReadOnlyEventTarget?>,
    displayNames: Map<String, String>,
    scopedLaunchNonce: MutableState<Int>,
    scopedEditorRequest: MutableState<TogetherScopedEventRequest?>,
    deletingTarget: MutableState<Pair<String, CloudEvent>?>,
) {
    // groupIndex must be within items; an out-of-range index throws here.
    val group = items[groupIndex]
    // End padding is larger than start padding, so the card sits slightly toward the start edge.
    Box(
        modifier = Modifier.padding(start = 4.dp, end = 16.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // selectedDay and zone must be non-null when a group is shown; the !! throws otherwise.
        // onScopedLaunch still receives the nullable originals.
        TogetherScopedGroupCard(
            targetBabyId = targetBabyId,
            targetName = targetName,
            group = group,
            effectiveDay = selectedDay!!,
            zone = zone!!,
            onEditTarget = { event ->
                TogetherTimelineOnEditTarget(
                    event = event,
                    targetBabyId = targetBabyId,
                    togetherState = togetherState,
                    session = session,
                    uiState = uiState,
                    babiesById = babiesById,
                )
            },
            onDetailTarget = { event ->
                TogetherTimelineOnDetailTarget(
                    event = event,
                    targetBabyId = targetBabyId,
                    togetherState = togetherState,
                    uiState = uiState,
                    babiesById = babiesById,
                )
            },
            onScopedSave = { request ->
                TogetherTimelineOnScopedSave(
                    request = request,
                    targetBabyId = targetBabyId,
                    displayNames = displayNames,
                    togetherState = togetherState,
                    session = session,
                    uiState = uiState,
                    babiesById = babiesById,
                    readOnlyDetailTarget = readOnlyDetailTarget,
                    scopedLaunchNonce = scopedLaunchNonce,
                    scopedEditorRequest = scopedEditorRequest,
                )
            },
            onDeleteTarget = { event ->
                TogetherTimelineOnDeleteTarget(
                    event = event,
                    targetBabyId = targetBabyId,
                    togetherState = togetherState,
                    session = session,
                    uiState = uiState,
                    babiesById = babiesById,
                    deletingTarget = deletingTarget,
                )
            },
            onScopedLaunch = { dueKey ->
                TogetherTimelineOnScopedLaunch(
                    dueKey = dueKey,
                    targetBabyId = targetBabyId,
                    togetherState = togetherState,
                    selectedDay = selectedDay,
                    zone = zone,
                    uiState = uiState,
                    babiesById = babiesById,
                    scopedLaunchNonce = scopedLaunchNonce,
                    scopedEditorRequest = scopedEditorRequest,
                )
            },
            onDetailDismiss = { event ->
                TogetherTimelineOnDetailDismiss(
                    event = event,
                    targetName = targetName,
                    readOnlyDetailTarget = readOnlyDetailTarget,
                )
            },
            isPrimaryGroup = true,
        )
    }
}
