/*
 * Chooses whether the shared timeline covers every baby or one baby id.
 */
package com.briteto.babylog.cloud.together

sealed interface TogetherTimelineScopeFilter {
    data object All : TogetherTimelineScopeFilter

    data class Single(
        val babyId: String,
    ) : TogetherTimelineScopeFilter
}
