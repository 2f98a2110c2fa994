/*
 * Wraps another comparator of CloudEvent and String pairs and falls back to the event id when it
 * returns zero, so pairs with equal timestamps still sort in a fixed order.
 */
package com.briteto.babylog.widget

import com.briteto.babylog.cloud.model.CloudEvent

internal class MilkSummaryTimestampThenIdComparator<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val byTimestamp = previous.compare(a, b)
        // The casts run only after a tie, so comparisons the wrapped comparator settles never read
        // the pairs here.
        if (byTimestamp != 0) return byTimestamp
        @Suppress("UNCHECKED_CAST")
        val p1 = a as Pair<CloudEvent, String>
        @Suppress("UNCHECKED_CAST")
        val p2 = b as Pair<CloudEvent, String>
        return compareValues(p1.first.id, p2.first.id)
    }
}
