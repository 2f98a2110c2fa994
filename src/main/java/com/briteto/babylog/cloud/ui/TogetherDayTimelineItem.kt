/*
 * Renders the selected day's timeline for one target baby as a lazy list item and wires its two
 * callbacks. An event tap passes the event, together with the session, UI state and the
 * caller-owned editor holders, to openEdit. An hour tap switches the controller to "list" display
 * mode, sets the shared positioned flag, picks a group index and launches a scroll in the supplied
 * coroutine scope. The mutable holders belong to the caller and outlive this object.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.together.TogetherSession
import com.briteto.babylog.cloud.together.TogetherSingleDayPresentation
import com.briteto.babylog.cloud.together.TogetherTimelineController
import com.briteto.babylog.cloud.together.TogetherTimelineUiState
import com.briteto.babylog.cloud.together.TogetherUiState
import java.time.LocalDate
import java.time.ZoneId
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own; every value, including the MutableState holders and the
 * LazyListState, is supplied and shared by the caller.
 */
internal class TogetherDayTimelineItem(
    private val singleView: TogetherSingleDayPresentation,
    private val selectedDay: LocalDate,
    private val zone: ZoneId,
    private val targetComplete: Boolean,
    private val togetherState: TogetherUiState,
    private val uiState: State<TogetherTimelineUiState>,
    private val session: TogetherSession,
    private val babiesById: Map<String, CloudBaby>,
    private val readOnlyDetailTarget: MutableState<Pair<String, CloudEvent>?>,
    private val displayNames: Map<String, String>,
    private val scopedLaunchNonce: MutableState<Long>,
    private val scopedEditorRequest: MutableState<TogetherScopedEditorRequest?>,
    private val targetBabyId: String,
    private val timelineController: TogetherTimelineController,
    private val positioned: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val headerCount: Int,
) {
    /**
     * The item scope is accepted so the instance can be invoked from a lazy list item block.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // For the hour-tap index, a tap with hour 6 and group start times 02:10, 07:30 and 13:00
        // in zone gives index 1, since 7 is in 6 until 12. With no match, indexOfFirst returns -1
        // and the fallback is 0. headerCount is passed so the scroll can offset past the header
        // items.
        DayTimeline(
            events = singleView.filteredEvents,
            day = selectedDay,
            zone = zone,
            dayComplete = targetComplete,
            onEvent = { event ->
                openEdit(displayNames, togetherState, session, uiState, babiesById, readOnlyDetailTarget, scopedLaunchNonce, scopedEditorRequest, targetBabyId, event)
            },
            modifier = Modifier.padding(16.dp),
            onHourClick = { hour ->
                timelineController.selectSingleDisplayMode("list")
                positioned.value = true
                // First group whose first event falls in the selected six-hour block, else the first group.
                val groupIndex = singleView.groups
                    .indexOfFirst { group -> group.first.timestamp.atZone(zone).hour in hour until hour + 6 }
                    .takeIf { it >= 0 } ?: 0
                scope.launch { scrollToTargetItem(listState, headerCount, groupIndex) }
            },
        )
    }
}
