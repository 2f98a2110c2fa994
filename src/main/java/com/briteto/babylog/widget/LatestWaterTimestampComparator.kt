/*
 * Orders items by casting each to CloudEvent and comparing timestamps with compareValues; a
 * non-CloudEvent item throws ClassCastException.
 */
package com.briteto.babylog.widget

import com.briteto.babylog.cloud.model.CloudEvent

internal class LatestWaterTimestampComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as CloudEvent).timestamp, (b as CloudEvent).timestamp)
    }
}
