/*
 * Wraps another comparator and breaks its ties by CloudEvent id, so events with equal timestamps
 * still get a fixed order.
 */
package com.briteto.babylog.widget

import com.briteto.babylog.cloud.model.CloudEvent

internal class LatestWaterTimestampThenIdComparator<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val byTimestamp = previous.compare(a, b)
        // A nonzero result means the wrapped comparator already decided, so the id is compared
        // only on a tie.
        if (byTimestamp != 0) return byTimestamp
        return compareValues((a as CloudEvent).id, (b as CloudEvent).id)
    }
}
