/*
 * Wraps canEdit as a (CloudEvent) -> Boolean predicate for one timeline item, capturing the
 * session and shared timeline state once so callers pass only the event.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.State
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.together.TogetherSession
import com.briteto.babylog.cloud.together.TogetherTimelineAllItem
import com.briteto.babylog.cloud.together.TogetherTimelineUiState
import com.briteto.babylog.cloud.together.TogetherUiState

private class CanEditPredicate(
    private val item: TogetherTimelineAllItem,
    private val togetherState: TogetherUiState,
    private val session: TogetherSession,
    private val uiStateDelegate: State<TogetherTimelineUiState>,
    private val babiesById: Map<String, CloudBaby>,
) : (CloudEvent) -> Boolean {
    /**
     * The baby id comes from casting item to BabyGroup on every call; any other item type throws
     * ClassCastException here.
     */
    override fun invoke(ev: CloudEvent): Boolean = canEdit(
        togetherState,
        session,
        uiStateDelegate,
        babiesById,
        (item as TogetherTimelineAllItem.BabyGroup).babyId,
        ev,
    )
}
