/*
 * Binds the session, timeline state and baby lookup needed to request deleting a timeline event,
 * so the caller passes only the event to requestDelete.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.together.TogetherSession
import com.briteto.babylog.cloud.together.TogetherTimelineUiState
import com.briteto.babylog.cloud.together.TogetherUiState

private class TogetherTimelineRequestDelete(
    private val targetBabyId: String,
    private val togetherState: TogetherUiState,
    private val session: TogetherSession,
    private val uiStateDelegate: State<TogetherTimelineUiState>,
    private val babiesById: Map<String, CloudBaby>,
    private val deletingTargetDelegate: MutableState<Pair<String, CloudEvent>?>,
) : (CloudEvent) -> Unit {
    override fun invoke(ev: CloudEvent) {
        // The State holders themselves are passed rather than their values, and targetBabyId goes
        // just before the event.
        requestDelete(togetherState, session, uiStateDelegate, babiesById, deletingTargetDelegate, targetBabyId, ev)
    }
}
