/*
 * Wraps the shared openEdit helper as a two-argument function, so it can be handed around as an
 * edit callback. The constructor captures everything openEdit needs: display names, together and
 * timeline state, the session, the baby lookup and three mutable states. Each call forwards these
 * unchanged, followed by the two arguments it receives.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.together.TogetherSession
import com.briteto.babylog.cloud.together.TogetherTimelineUiState
import com.briteto.babylog.cloud.together.TogetherUiState

import kotlin.Pair

internal class TogetherEditOpener(
    private val displayNames: Map<String, String>,
    private val togetherState: TogetherUiState,
    private val session: TogetherSession,
    private val uiStateDelegate: State<TogetherTimelineUiState>,
    private val babiesById: Map<String, CloudBaby>,
    private val readOnlyDetailTarget: MutableState<Pair<String, CloudEvent>?>,
    private val scopedLaunchNonce: MutableState<Long>,
    private val scopedEditorRequest: MutableState<TogetherScopedEditorRequest?>,
) : Function2<String, CloudEvent, Unit> {
    /**
     * p1 fills the slot that the timeline item gives the baby ID, and p2 is the event, so callers
     * must pass them in that order.
     */
    override fun invoke(
        p1: String,
        p2: CloudEvent
    ) {
        openEdit(
            displayNames,
            togetherState,
            session,
            uiStateDelegate,
            babiesById,
            readOnlyDetailTarget,
            scopedLaunchNonce,
            scopedEditorRequest,
            p1,
            p2
        )
    }
}
