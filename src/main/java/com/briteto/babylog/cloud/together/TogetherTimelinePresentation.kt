/*
 * Wraps either the two-baby all-day view or one baby's view as one value.
 */
package com.briteto.babylog.cloud.together

internal sealed interface TogetherTimelinePresentation {
    data class All(val value: TogetherAllDayPresentation) : TogetherTimelinePresentation

    data class Single(val value: TogetherSingleDayPresentation) : TogetherTimelinePresentation
}
