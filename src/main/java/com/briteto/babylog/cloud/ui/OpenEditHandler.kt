/*
 * Turns openEdit into a (CloudEvent) -> Unit handler for one baby group. It captures the display
 * names, the session, the baby lookup and three mutable UI states (the read-only detail target,
 * the launch nonce and the editor request). It then forwards them with the group's baby id,
 * leaving openEdit to choose which state to write.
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

private class OpenEditHandler(
    private val item: TogetherTimelineAllItem,
    private val displayNames: Map<String, String>,
    private val togetherState: TogetherUiState,
    private val session: TogetherSession,
    private val uiStateDelegate: State<TogetherTimelineUiState>,
    private val babiesById: Map<String, CloudBaby>,
    private val readOnlyDetailTargetDelegate: MutableState<Pair<String, CloudEvent>?>,
    private val scopedLaunchNonceDelegate: MutableState<Long>,
    private val scopedEditorRequestDelegate: MutableState<TogetherScopedEditorRequest?>,
) : (CloudEvent) -> Unit {
    /**
     * The cast to BabyGroup runs on each call, so a handler built for another item kind fails only
     * when an event is opened.
     */
    override fun invoke(ev: CloudEvent) {
        openEdit(
            displayNames,
            togetherState,
            session,
            uiStateDelegate,
            babiesById,
            readOnlyDetailTargetDelegate,
            scopedLaunchNonceDelegate,
            scopedEditorRequestDelegate,
            (item as TogetherTimelineAllItem.BabyGroup).babyId,
            ev,
        )
    }
}
