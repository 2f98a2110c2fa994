package com.briteto.babylog.cloud.baseline

import androidx.compose.runtime.MutableState

/**
 * Holds the current selection and JSON state so each candidate tap forwards to
 * babyBaselineCompletionScreenSelect.
 */
private class SelectBaselineCandidate(
    private val selected: List<BaselineCandidate>,
    private val selectionJsonState: MutableState<String?>,
) : (BaselineCandidate) -> Unit {
    override fun invoke(p1: BaselineCandidate) =
        babyBaselineCompletionScreenSelect(selected, selectionJsonState, p1)
}
