/*
 * Orders events by the given comparator first, then breaks ties by id in descending order, so of
 * two tied events the one with the larger id comes first.
 */
package com.briteto.babylog.cloud.data

import com.briteto.babylog.cloud.model.CloudEvent

import java.util.Comparator

class DaySnapshotIdComparator(
    private val thenByDescending: Comparator<CloudEvent>,
) : Comparator<CloudEvent> {
    override fun compare(a: CloudEvent, b: CloudEvent): Int {
        val first = thenByDescending.compare(a, b)
        if (first != 0) return first
        return compareValues(b.id, a.id)
    }
}
