/*
 * Applies the given comparator, then settles ties by descending id, so two events with equal
 * primary keys put the larger id ahead.
 */
package com.briteto.babylog.cloud.data

import com.briteto.babylog.cloud.model.CloudEvent

import java.util.Comparator

class ReadPageIdComparator(
    private val thenByDescending: Comparator<CloudEvent>,
) : Comparator<CloudEvent> {
    override fun compare(a: CloudEvent, b: CloudEvent): Int {
        val primary = thenByDescending.compare(a, b)
        if (primary != 0) return primary
        return compareValues(b.id, a.id)
    }
}
