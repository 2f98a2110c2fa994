/*
 * Binds a selection list and its JSON state, so the shared toggle function works as a one-argument
 * candidate callback.
 */
package com.briteto.babylog.cloud.baseline

import androidx.compose.runtime.MutableState

private class SelectBaselineCandidateAlt(
    private val selected: List<BaselineCandidate>,
    private val selectionJsonState: MutableState<String?>,
) : (BaselineCandidate) -> Unit {
    override fun invoke(p1: BaselineCandidate) =
        babyBaselineCompletionScreenSelect(selected, selectionJsonState, p1)
}
