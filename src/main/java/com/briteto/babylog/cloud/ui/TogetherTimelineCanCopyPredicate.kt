/*
 * Wraps the shared canCopy check as a reusable (CloudEvent) -> Boolean, fixing the target baby,
 * together state, timeline state holder and baby lookup at construction so callers pass only the
 * event.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.State
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.together.TogetherTimelineUiState
import com.briteto.babylog.cloud.together.TogetherUiState

internal class TogetherTimelineCanCopyPredicate(
    private val targetBabyId: String,
    private val togetherState: TogetherUiState,
    private val uiState: State<TogetherTimelineUiState>,
    private val babiesById: Map<String, CloudBaby>,
) : (CloudEvent) -> Boolean {
    /**
     * The State holder itself is handed on, not a value read here, so canCopy sees the state as it
     * is at call time.
     */
    override fun invoke(ev: CloudEvent): Boolean = canCopy(togetherState, uiState, babiesById, targetBabyId, ev)
}
