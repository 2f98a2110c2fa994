/*
 * Adapts canCopy into a (CloudEvent) -> Boolean predicate bound to one timeline item. The
 * constructor captures the shared state, and each call supplies only the event, with the baby id
 * taken from the item.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.State
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.together.TogetherTimelineAllItem
import com.briteto.babylog.cloud.together.TogetherTimelineUiState
import com.briteto.babylog.cloud.together.TogetherUiState

private class CanCopyPredicate(
    private val item: TogetherTimelineAllItem,
    private val togetherState: TogetherUiState,
    private val uiStateDelegate: State<TogetherTimelineUiState>,
    private val babiesById: Map<String, CloudBaby>,
) : (CloudEvent) -> Boolean {
    /**
     * The item must be a BabyGroup; the cast runs on every call and throws ClassCastException
     * otherwise.
     */
    override fun invoke(ev: CloudEvent): Boolean = canCopy(
        togetherState,
        uiStateDelegate,
        babiesById,
        (item as TogetherTimelineAllItem.BabyGroup).babyId,
        ev,
    )
}
