package com.briteto.babylog.cloud.baseline

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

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

/**
 * Candidates are matched by key only: a selected key is removed, any other candidate is added, and
 * the selection is written back as JSON.
 */
internal fun babyBaselineCompletionScreenSelect(
    selected: List<BaselineCandidate>,
    selectionJsonState: MutableState<String?>,
    candidate: BaselineCandidate,
) {
    val next = if (selected.any { it.key == candidate.key }) selected.filterNot { it.key == candidate.key } else selected + candidate
    selectionJsonState.value = buildJsonArray {
        next.forEach {
            add(buildJsonObject {
                put("key", it.key)
                put("type", it.type)
                put("title", it.title)
                put("data", it.data)
            })
        }
    }.toString()
}
