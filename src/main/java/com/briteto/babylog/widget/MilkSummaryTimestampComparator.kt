/*
 * Orders pairs of a CloudEvent and a String by the event's timestamp, ignoring the String
 * entirely.
 */
package com.briteto.babylog.widget

import com.briteto.babylog.cloud.model.CloudEvent

internal class MilkSummaryTimestampComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Erasure means only the Pair type is checked here; a wrong element type fails later, when
        // first is read.
        @Suppress("UNCHECKED_CAST")
        val p1 = a as Pair<CloudEvent, String>
        @Suppress("UNCHECKED_CAST")
        val p2 = b as Pair<CloudEvent, String>
        return compareValues(p1.first.timestamp, p2.first.timestamp)
    }
}
