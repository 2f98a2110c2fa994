/*
 * Sorts cloud events newest first; swapping the arguments makes a later timestamp compare as
 * smaller.
 */
package com.briteto.babylog.cloud.growth

import com.briteto.babylog.cloud.model.CloudEvent

internal class BrowserEventTimestampComparator : Comparator<CloudEvent> {
    override fun compare(left: CloudEvent, right: CloudEvent): Int {
        return compareValues(right.timestamp, left.timestamp)
    }
}
