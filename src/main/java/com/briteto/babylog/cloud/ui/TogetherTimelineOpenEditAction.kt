/*
 * Packages the shared openEdit call as a (CloudEvent) -> Unit, so a single edit callback can be
 * passed around. It binds the baby, display names, together and timeline state, the baby lookup
 * and the three MutableState holders that openEdit is given.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.together.TogetherSession
import com.briteto.babylog.cloud.together.TogetherTimelineUiState
import com.briteto.babylog.cloud.together.TogetherUiState

internal class TogetherTimelineOpenEditAction(
    private val targetBabyId: String,
    private val displayNames: Map<String, String>,
    private val togetherState: TogetherUiState,
    private val session: TogetherSession?,
    private val uiState: State<TogetherTimelineUiState>,
    private val babiesById: Map<String, CloudBaby>,
    private val readOnlyDetailTarget: MutableState<Pair<String, CloudEvent>?>,
    private val scopedLaunchNonce: MutableState<Long>,
    private val scopedEditorRequest: MutableState<TogetherScopedEditorRequest?>,
) : (CloudEvent) -> Unit {
    override fun invoke(ev: CloudEvent) {
        // With no session, the action does nothing, which is the same case in which the edit
        // predicate returns false.
        if (session != null) {
            openEdit(displayNames, togetherState, session, uiState, babiesById, readOnlyDetailTarget, scopedLaunchNonce, scopedEditorRequest, targetBabyId, ev)
        }
    }
}
