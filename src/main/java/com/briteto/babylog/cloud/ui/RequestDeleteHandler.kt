/*
 * Per-item form of the delete callback: bound to one timeline item, it takes only the event. It
 * fills in the baby id from that item, then calls requestDelete with the captured session,
 * timeline state, baby lookup and deleting-target holder.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.together.TogetherSession
import com.briteto.babylog.cloud.together.TogetherTimelineAllItem
import com.briteto.babylog.cloud.together.TogetherTimelineUiState
import com.briteto.babylog.cloud.together.TogetherUiState

private class RequestDeleteHandler(
    private val item: TogetherTimelineAllItem,
    private val togetherState: TogetherUiState,
    private val session: TogetherSession,
    private val uiStateDelegate: State<TogetherTimelineUiState>,
    private val babiesById: Map<String, CloudBaby>,
    private val deletingTargetDelegate: MutableState<Pair<String, CloudEvent>?>,
) : (CloudEvent) -> Unit {
    /**
     * Casting item to BabyGroup happens on each call and throws ClassCastException for any other
     * item type.
     */
    override fun invoke(ev: CloudEvent) {
        requestDelete(
            togetherState,
            session,
            uiStateDelegate,
            babiesById,
            deletingTargetDelegate,
            (item as TogetherTimelineAllItem.BabyGroup).babyId,
            ev,
        )
    }
}
