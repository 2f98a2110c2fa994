/*
 * Turns the shared canEdit check into a (CloudEvent) -> Boolean that fixes the baby, states and
 * baby lookup at construction; unlike the copy predicate, it also holds an optional session.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.State
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.together.TogetherSession
import com.briteto.babylog.cloud.together.TogetherTimelineUiState
import com.briteto.babylog.cloud.together.TogetherUiState

internal class TogetherTimelineCanEditPredicate(
    private val targetBabyId: String,
    private val togetherState: TogetherUiState,
    private val session: TogetherSession?,
    private val uiState: State<TogetherTimelineUiState>,
    private val babiesById: Map<String, CloudBaby>,
) : (CloudEvent) -> Boolean {
    /**
     * The null check short-circuits, so canEdit is reached only with a non-null session; with no
     * session, every event counts as not editable.
     */
    override fun invoke(ev: CloudEvent): Boolean = session != null && canEdit(togetherState, session, uiState, babiesById, targetBabyId, ev)
}
