/*
 * Exposes requestDelete as a (babyId, event) callback, with the session, timeline state and baby
 * lookup bound in advance. The deleting-target state goes in as a MutableState holder, so
 * requestDelete receives the holder rather than its current value.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.together.TogetherSession
import com.briteto.babylog.cloud.together.TogetherTimelineUiState
import com.briteto.babylog.cloud.together.TogetherUiState

private class RequestDeleteFunction(
    private val togetherState: TogetherUiState,
    private val session: TogetherSession,
    private val uiStateDelegate: State<TogetherTimelineUiState>,
    private val babiesById: Map<String, CloudBaby>,
    private val deletingTargetDelegate: MutableState<Pair<String, CloudEvent>?>,
) : (String, CloudEvent) -> Unit {
    /**
     * The babyId comes from the caller rather than from a timeline item, so no cast can fail here.
     */
    override fun invoke(babyId: String, event: CloudEvent) {
        requestDelete(togetherState, session, uiStateDelegate, babiesById, deletingTargetDelegate, babyId, event)
    }
}
