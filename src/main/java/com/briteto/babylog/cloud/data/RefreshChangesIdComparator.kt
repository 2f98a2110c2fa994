/*
 * Applies the primary comparator, then breaks ties by ascending id, unlike the other id
 * comparators here, which put larger ids first.
 */
package com.briteto.babylog.cloud.data

import com.briteto.babylog.cloud.model.CloudEvent

import java.util.Comparator

class RefreshChangesIdComparator(
    private val primary: Comparator<CloudEvent>,
) : Comparator<CloudEvent> {
    override fun compare(a: CloudEvent, b: CloudEvent): Int {
        val first = primary.compare(a, b)
        if (first != 0) return first
        return compareValues(a.id, b.id)
    }
}
