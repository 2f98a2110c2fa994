/*
 * Orders cloud events by the wrapped comparator, using id only to break its ties.
 */
package com.briteto.babylog.cloud.growth

import com.briteto.babylog.cloud.model.CloudEvent

internal class BrowserEventThenByIdComparator(
    private val thenByDescending: Comparator<CloudEvent>
) : Comparator<CloudEvent> {
    override fun compare(left: CloudEvent, right: CloudEvent): Int {
        val primary = thenByDescending.compare(left, right)
        return if (primary != 0) {
            primary
        } else {
            // Swapped arguments: ids 7 and 3 tie-break with 7 first.
            compareValues(right.id, left.id)
        }
    }
}
